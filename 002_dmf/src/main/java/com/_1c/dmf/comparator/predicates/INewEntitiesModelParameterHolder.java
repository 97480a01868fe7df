/*
 * Narrows the entities-model holder for the new side. Each tryFind and find overload returns an
 * INewEntityParameterHolder instead of the general entity holder, so callers that walk new-side
 * data need no casts.
 */
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.comparator.IComparisonContext;

import javax.annotation.Nullable;

@SuppressWarnings({ "squid:S4925", "squid:S1610", "squid:S1214", "squid:S2168", "squid:S1214", "squid:S1133",
		"squid:S1192" })
public interface INewEntitiesModelParameterHolder extends IEntitiesModelParameterHolder {
	// Both tryFind overloads keep the nullable result of the parent contract. The find overloads
	// below carry no such annotation.
	@Override
	@Nullable
	INewEntityParameterHolder tryFind(IComparisonContext comparisonContext, NamedParameterPointer<Object> pointer);

	@Override
	@Nullable
	<V> INewEntityParameterHolder tryFind(IComparisonContext comparisonContext, NamedParameterPointer<V> pointer,
			V value);

	@Override
	INewEntityParameterHolder find(IComparisonContext comparisonContext, NamedParameterPointer<Object> pointer);

	@Override
	<V> INewEntityParameterHolder find(IComparisonContext comparisonContext, NamedParameterPointer<V> pointer,
			V value);
}
