@ParametersAreNonnullByDefault
package com._1c.dmf.v8.converters.attributes.predefined;

import javax.annotation.ParametersAreNonnullByDefault;
