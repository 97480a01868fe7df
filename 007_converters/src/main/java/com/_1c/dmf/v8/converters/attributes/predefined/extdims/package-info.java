@ParametersAreNonnullByDefault
package com._1c.dmf.v8.converters.attributes.predefined.extdims;

import javax.annotation.ParametersAreNonnullByDefault;
