/**
 * Method parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.v8.converters.attributes.typedfield;

import javax.annotation.ParametersAreNonnullByDefault;
