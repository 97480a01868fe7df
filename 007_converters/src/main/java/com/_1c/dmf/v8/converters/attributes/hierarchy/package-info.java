/**
 * Makes parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.v8.converters.attributes.hierarchy;

import javax.annotation.ParametersAreNonnullByDefault;
