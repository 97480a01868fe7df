/**
 * Filter converters: each restricts the rows a migration takes from its row source. Method
 * parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.v8.converters.filters;

import javax.annotation.ParametersAreNonnullByDefault;
