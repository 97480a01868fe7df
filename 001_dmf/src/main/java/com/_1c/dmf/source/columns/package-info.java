@ParametersAreNonnullByDefault
package com._1c.dmf.source.columns;

import javax.annotation.ParametersAreNonnullByDefault;
