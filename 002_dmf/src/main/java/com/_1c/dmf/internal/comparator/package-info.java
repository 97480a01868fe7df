@ParametersAreNonnullByDefault
package com._1c.dmf.internal.comparator;

import javax.annotation.ParametersAreNonnullByDefault;
