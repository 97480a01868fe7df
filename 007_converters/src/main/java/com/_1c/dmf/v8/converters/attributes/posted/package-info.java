@ParametersAreNonnullByDefault
package com._1c.dmf.v8.converters.attributes.posted;

import javax.annotation.ParametersAreNonnullByDefault;
