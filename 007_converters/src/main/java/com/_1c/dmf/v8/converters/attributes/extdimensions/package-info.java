/**
 * Treats parameters in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.v8.converters.attributes.extdimensions;

import javax.annotation.ParametersAreNonnullByDefault;
