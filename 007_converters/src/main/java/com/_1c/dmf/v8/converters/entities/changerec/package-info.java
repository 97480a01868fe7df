@ParametersAreNonnullByDefault
package com._1c.dmf.v8.converters.entities.changerec;

import javax.annotation.ParametersAreNonnullByDefault;
