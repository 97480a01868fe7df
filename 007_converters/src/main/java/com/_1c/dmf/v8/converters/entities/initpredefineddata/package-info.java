@ParametersAreNonnullByDefault
package com._1c.dmf.v8.converters.entities.initpredefineddata;

import javax.annotation.ParametersAreNonnullByDefault;
