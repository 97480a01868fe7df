/**
 * Visitor parameters in this package default to non-null under JSR-305 semantics.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.sqlframework.visitor;

import javax.annotation.ParametersAreNonnullByDefault;
