/**
 * Every parameter in the package is non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.v8.converters.entities.predefineddata;

import javax.annotation.ParametersAreNonnullByDefault;
