@ParametersAreNonnullByDefault
package com._1c.dmf.sql;

import javax.annotation.ParametersAreNonnullByDefault;
