/**
 * The migration model: what the migrator does to a database, section by section. A host builds it; every
 * section is required, an empty one holds empty lists.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.model.migration;

import javax.annotation.ParametersAreNonnullByDefault;
