/*
 * Helpers for entity separators. createSeparatorColumns builds query columns that copy separator
 * values from a source entity into the matching separators of a target entity. separatorUuids is a
 * parameter pointer that yields the set of separator ids of an entity.
 */
package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.entities.SeparatorInfo;
import com._1c.dmf.model.query.Query;
import com._1c.dmf.model.rowsources.EntityReference;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static com._1c.dmf.model.expressions.Expressions.attribute;
import static com._1c.dmf.model.query.Queries.column;

public class SeparatorUtils {


	public static List<Query.QueryColumn> createSeparatorColumns(
			EntityReference rowSource,
			Entity forEntity) {
		// For each separator of the source, the target separator with the same id gives the column
		// name, and the source attribute gives the value. For example, a source separator with id
		// U on attribute A gives a column named after the target's U attribute, reading A. Columns
		// follow the source's separator order.
		return rowSource.getEntity().getSeparators().stream()
				.map(sepInfo ->
						column(forEntity.getSeparator(sepInfo.getSeparatorId())
								.getAttribute().getName(),
								attribute(rowSource, sepInfo.getAttribute())))
				.collect(Collectors.toList());
	}

	public static IParameterPointer<IEntityParameterHolder, IComparisonContext, Set<UUID>> separatorUuids() {
		return new IParameterPointer<IEntityParameterHolder, IComparisonContext, Set<UUID>>() {
			@Override
			public boolean isPresent(IComparisonContext context, IEntityParameterHolder parametersHolder) {
				// Always present, since an entity without separators simply yields an empty set.
				return true;
			}

			@Override
			public Set<UUID> value(IComparisonContext context, IEntityParameterHolder parametersHolder) {
				// Collecting to a set merges duplicate ids.
				return parametersHolder.getEntity().getSeparators().stream()
						.map(SeparatorInfo::getSeparatorId)
						.collect(Collectors.toSet());
			}
		};
	}
}
