/*
 * Generic holder of child parameter holders of type C. The children can be read as a stream or
 * searched with a named parameter pointer, alone or together with an expected value of the
 * pointer's type V.
 */
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.comparator.IComparisonContext;

import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * @param <C>
 *            тип дочерних объектов
 */
public interface IParameterHolderWithItems<C extends IParametersHolder> extends IParametersHolder {

	Stream<? extends C> getItems();

	/**
	 * tryFind results are nullable, so callers must handle a missing match. The find overloads
	 * have no nullable annotation.
	 */
	@Nullable
	<V> C tryFind(IComparisonContext comparisonContext, NamedParameterPointer<V> pointer, V value);

	@Nullable
	C tryFind(IComparisonContext comparisonContext, NamedParameterPointer<Object> pointer);

	/**
	 * This overload uses an Object-typed pointer, so no expected value is supplied.
	 */
	C find(IComparisonContext comparisonContext, NamedParameterPointer<Object> pointer);

	<V> C find(IComparisonContext comparisonContext, NamedParameterPointer<V> pointer, V value);
}
