@ParametersAreNonnullByDefault
package com._1c.dmf.internal.sourceframework;

import javax.annotation.ParametersAreNonnullByDefault;
