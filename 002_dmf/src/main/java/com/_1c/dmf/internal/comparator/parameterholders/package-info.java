/**
 * Marks every method parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.internal.comparator.parameterholders;

import javax.annotation.ParametersAreNonnullByDefault;
