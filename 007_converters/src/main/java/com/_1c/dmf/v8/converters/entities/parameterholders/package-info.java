/**
 * Every parameter in this package is non-null unless marked Nullable.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.v8.converters.entities.parameterholders;

import javax.annotation.ParametersAreNonnullByDefault;
