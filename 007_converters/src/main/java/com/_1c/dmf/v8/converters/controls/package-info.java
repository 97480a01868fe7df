/**
 * Parameters in this package's code are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.v8.converters.controls;

import javax.annotation.ParametersAreNonnullByDefault;
