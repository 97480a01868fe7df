/*
 * Points at the whole DataTypeList of an assignable holder. It builds predicates over that list
 * and single-kind TypePointers into it.
 */
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;

public class TypesPointer implements IParameterPointer<IExpressionAssingable, IComparisonContext, DataTypeList> {

	/**
	 * The type list is treated as always present, so valueOrNull always calls value.
	 */
	@Override
	public boolean isPresent(IComparisonContext comparisonContext, IExpressionAssingable parametersHolder) {
		return true;
	}

	@Override
	public DataTypeList value(IComparisonContext comparisonContext, IExpressionAssingable parametersHolder) {
		return parametersHolder.getTypes();
	}

	/**
	 * The returned predicate reads the list at match time, so it reflects the holder passed to
	 * match.
	 */
	public IPredicate<IExpressionAssingable, IComparisonContext> hasType(DataTypeKind typeKind) {
		return (IComparisonContext comparisonContext,
				IExpressionAssingable object) -> value(comparisonContext, object).hasType(typeKind);
	}

	public IPredicate<IExpressionAssingable, IComparisonContext> isSingleType() {
		return (IComparisonContext comparisonContext,
				IExpressionAssingable object) -> value(comparisonContext, object).isSingleType();
	}

	/**
	 * Compares this holder's type list with the list that another pointer reads from the same
	 * object and context. It matches when this list is assignable from that one.
	 */
	public <T extends IExpressionAssingable, C extends IComparisonContext> IPredicate<T, C> isAssignableFrom(
			IParameterPointer<? super T, C, DataTypeList> types) {
		return (C comparisonContext,
				T object) -> value(comparisonContext, object).isAssignableFrom(types.value(comparisonContext, object));
	}

	/**
	 * Each call builds a new TypePointer for the given kind.
	 */
	public TypePointer getType(DataTypeKind typeKind) {
		return new TypePointer(typeKind);
	}

	@Override
	public String toString() {
		return "types()";
	}

}
