@ParametersAreNonnullByDefault
package com._1c.dmf.model.configuration;

import javax.annotation.ParametersAreNonnullByDefault;
