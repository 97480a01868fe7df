/**
 * Treats method parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.migrator;

import javax.annotation.ParametersAreNonnullByDefault;
