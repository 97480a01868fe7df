/**
 * Treats parameters in this package as non-null unless they are annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.comparator.predicates;

import javax.annotation.ParametersAreNonnullByDefault;
