/**
 * Treats every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.internal.migrator.migration.postgresql;

import javax.annotation.ParametersAreNonnullByDefault;
