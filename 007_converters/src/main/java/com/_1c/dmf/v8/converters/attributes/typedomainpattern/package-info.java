/**
 * Makes this package's parameters non-null unless marked otherwise.
 */
@ParametersAreNonnullByDefault
package com._1c.dmf.v8.converters.attributes.typedomainpattern;

import javax.annotation.ParametersAreNonnullByDefault;
