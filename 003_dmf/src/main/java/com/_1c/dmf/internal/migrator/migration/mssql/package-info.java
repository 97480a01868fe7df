/**
 * Makes parameters in this SQL Server package non-null by default.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.internal.migrator.migration.mssql;

import javax.annotation.ParametersAreNonnullByDefault;
