/**
 * Parameters declared in this package default to non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.sourceframework.visitor;

import javax.annotation.ParametersAreNonnullByDefault;
