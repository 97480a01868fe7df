@ParametersAreNonnullByDefault
package com._1c.dmf.v8.converters.entities.accounting;

import javax.annotation.ParametersAreNonnullByDefault;
