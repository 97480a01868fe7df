/**
 * Makes parameters in this package non-null unless annotated as nullable.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.v8.converters.attributes.dataexchange;

import javax.annotation.ParametersAreNonnullByDefault;
