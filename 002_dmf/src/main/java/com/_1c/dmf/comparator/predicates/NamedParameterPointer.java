/*
 * Pointer that reads a parameter by name from any parameters holder. It hands presence checks to
 * hasParameter and reads to getParameterValue.
 */
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.comparator.IComparisonContext;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class NamedParameterPointer<V> implements IParameterPointer<IParametersHolder, IComparisonContext, V> {
	private final String name;

	public NamedParameterPointer(String name) {
		// A null or empty name is rejected with IllegalArgumentException at construction, so the
		// stored name is always a non-empty key.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name must not be null or empty");
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean isPresent(IComparisonContext comparisonContext, IParametersHolder parametersHolder) {
		return parametersHolder.hasParameter(comparisonContext, name);
	}

	@Override
	public V value(IComparisonContext comparisonContext, IParametersHolder parametersHolder) {
		// Reading a missing name throws IllegalArgumentException, and its message names both the
		// holder and the parameter. Use valueOrNull to get null instead.
		Preconditions.checkArgument(parametersHolder.hasParameter(comparisonContext, name),
				"parametersHolder \"%s\" does not contain parameter with name %s", parametersHolder, name);
		return parametersHolder.getParameterValue(comparisonContext, name);
	}

	/**
	 * The string form is just the name, so the pointer shows in messages as its parameter name.
	 */
	@Override
	public String toString() {
		return name;
	}

}
