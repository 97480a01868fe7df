/*
 * Points at one value of type V inside a parameters holder. isPresent checks for it and value
 * reads it, both under a comparison context.
 */
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.comparator.IComparisonContext;

import javax.annotation.Nullable;

public interface IParameterPointer<T extends IParametersHolder, C extends IComparisonContext, V> {
	boolean isPresent(C comparisonContext, T parametersHolder);

	V value(C comparisonContext, T parametersHolder);

	/**
	 * Calls isPresent first and calls value only when it is true. For example, a
	 * NamedParameterPointer on a holder that lacks the name yields null here, where value would
	 * fail its argument check.
	 */
	default @Nullable V valueOrNull(C getComparisonContext, T parametersHolder) {
		if (isPresent(getComparisonContext, parametersHolder)) {
			return value(getComparisonContext, parametersHolder);
		}
		return null;
	}

}
