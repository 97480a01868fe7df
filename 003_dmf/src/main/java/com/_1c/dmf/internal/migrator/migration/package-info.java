/**
 * Makes parameters in the migration package non-null unless marked Nullable.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.internal.migrator.migration;

import javax.annotation.ParametersAreNonnullByDefault;
