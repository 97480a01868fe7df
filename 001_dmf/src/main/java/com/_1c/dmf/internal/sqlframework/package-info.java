@ParametersAreNonnullByDefault
package com._1c.dmf.internal.sqlframework;

import javax.annotation.ParametersAreNonnullByDefault;
