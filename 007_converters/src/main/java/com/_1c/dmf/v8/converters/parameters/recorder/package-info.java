/**
 * Declares method parameters throughout this package non-null by default for static analysis
 * tools.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.v8.converters.parameters.recorder;

import javax.annotation.ParametersAreNonnullByDefault;
