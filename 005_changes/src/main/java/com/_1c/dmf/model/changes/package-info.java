@ParametersAreNonnullByDefault
package com._1c.dmf.model.changes;

import javax.annotation.ParametersAreNonnullByDefault;
