/**
 * Every parameter in this package counts as non-null unless marked otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.comparator;

import javax.annotation.ParametersAreNonnullByDefault;
