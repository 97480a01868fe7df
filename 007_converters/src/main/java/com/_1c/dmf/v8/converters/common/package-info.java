/**
 * Treats method parameters in this package as non-null unless marked otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.v8.converters.common;

import javax.annotation.ParametersAreNonnullByDefault;
