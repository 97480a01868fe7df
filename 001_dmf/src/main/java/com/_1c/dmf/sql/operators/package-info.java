@ParametersAreNonnullByDefault
package com._1c.dmf.sql.operators;

import javax.annotation.ParametersAreNonnullByDefault;
