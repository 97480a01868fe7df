@ParametersAreNonnullByDefault
package com._1c.dmf.v8.converters.attributes;

import javax.annotation.ParametersAreNonnullByDefault;
