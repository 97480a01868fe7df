@ParametersAreNonnullByDefault
package com._1c.dmf.v8.converters.attributes.basic;

import javax.annotation.ParametersAreNonnullByDefault;
