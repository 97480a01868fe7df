/**
 * Connection and data-source methods in this package expect non-null arguments by default.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.sqlframework;

import javax.annotation.ParametersAreNonnullByDefault;
