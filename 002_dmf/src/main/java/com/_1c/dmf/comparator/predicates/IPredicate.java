/*
 * Tests a parameters holder of type T in a comparison context and returns true when it matches.
 */
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.comparator.IComparisonContext;

public interface IPredicate<T extends IParametersHolder, C extends IComparisonContext> {
	boolean match(C comparisonContext, T parametersHolder);
}
