@ParametersAreNonnullByDefault
package com._1c.dmf.v8.converters.attributes.accountingflags;

import javax.annotation.ParametersAreNonnullByDefault;
