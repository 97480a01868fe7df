@ParametersAreNonnullByDefault
package com._1c.dmf.source;

import javax.annotation.ParametersAreNonnullByDefault;
