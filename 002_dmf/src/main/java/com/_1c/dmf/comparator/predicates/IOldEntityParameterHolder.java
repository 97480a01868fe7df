/*
 * Narrows the entity holder for the old side. The parent, the owner, the item stream and every
 * tryFind and find lookup are retyped to old-side holders, so navigation that starts at an old
 * entity stays within old-side types.
 */
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.comparator.IComparisonContext;

import java.util.stream.Stream;

import javax.annotation.Nullable;

public interface IOldEntityParameterHolder extends IEntityParameterHolder {
	/**
	 * The parent stays nullable, as in IParametersHolderWithParent.
	 */
	@Override
	@Nullable
	IOldEntityParameterHolder getParent();

	/**
	 * The stream yields only old-side attribute holders, the same type that the lookups below
	 * return.
	 */
	@Override
	Stream<IOldAttributeParameterHolder> getItems();

	@Override
	IOldEntitiesModelParameterHolder getOwner();

	@Nullable
	@Override
	IOldAttributeParameterHolder tryFind(IComparisonContext comparisonContext, NamedParameterPointer<Object> pointer);

	@Nullable
	@Override
	<V> IOldAttributeParameterHolder tryFind(IComparisonContext comparisonContext, NamedParameterPointer<V> pointer,
			V value);

	@Override
	IOldAttributeParameterHolder find(IComparisonContext comparisonContext, NamedParameterPointer<Object> pointer);

	@Override
	<V> IOldAttributeParameterHolder find(IComparisonContext comparisonContext, NamedParameterPointer<V> pointer,
			V value);
}
