/**
 * Treats method parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.internal.migrator.preparation;

import javax.annotation.ParametersAreNonnullByDefault;
