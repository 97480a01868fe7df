/**
 * Treats every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.v8.logging;

import javax.annotation.ParametersAreNonnullByDefault;
