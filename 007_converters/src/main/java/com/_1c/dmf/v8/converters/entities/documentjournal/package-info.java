/**
 * Treats every method parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.v8.converters.entities.documentjournal;

import javax.annotation.ParametersAreNonnullByDefault;
