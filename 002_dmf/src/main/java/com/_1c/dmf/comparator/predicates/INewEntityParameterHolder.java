/*
 * Narrows the entity holder for the new side. The parent, the owner, the item stream and every
 * tryFind and find lookup are retyped to new-side holders, so navigation that starts at a new
 * entity stays within new-side types.
 */
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.comparator.IComparisonContext;

import java.util.stream.Stream;

import javax.annotation.Nullable;

public interface INewEntityParameterHolder extends IEntityParameterHolder {
	/**
	 * The parent stays nullable, as in IParametersHolderWithParent.
	 */
	@Override
	@Nullable
	INewEntityParameterHolder getParent();

	/**
	 * The stream yields only new-side attribute holders, the same type that the lookups below
	 * return.
	 */
	@Override
	Stream<INewAttributeParameterHolder> getItems();

	@Override
	INewEntitiesModelParameterHolder getOwner();

	@Nullable
	@Override
	INewAttributeParameterHolder tryFind(IComparisonContext comparisonContext, NamedParameterPointer<Object> pointer);

	@Nullable
	@Override
	<V> INewAttributeParameterHolder tryFind(IComparisonContext comparisonContext, NamedParameterPointer<V> pointer,
			V value);

	@Override
	INewAttributeParameterHolder find(IComparisonContext comparisonContext, NamedParameterPointer<Object> pointer);

	@Override
	<V> INewAttributeParameterHolder find(IComparisonContext comparisonContext, NamedParameterPointer<V> pointer,
			V value);

}
