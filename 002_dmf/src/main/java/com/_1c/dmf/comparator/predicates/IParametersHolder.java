/*
 * Base contract for named parameters: hasParameter tests whether a name is present, and
 * getParameterValue returns its value typed as the caller's V.
 */
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.comparator.IComparisonContext;

public interface IParametersHolder {
	boolean hasParameter(IComparisonContext comparisonContext, String name);

	<V> V getParameterValue(IComparisonContext comparisonContext, String name);
}
