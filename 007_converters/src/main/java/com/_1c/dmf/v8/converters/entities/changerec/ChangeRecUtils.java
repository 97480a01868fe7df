/*
 * Shared predicates and query builders for change-registration tables. A table is linked to its
 * metadata object through its CHANGE_REC value, which equals that object's MD_OBJECT_ID in the
 * same model. It is linked to its predecessor through the same CHANGE_REC value in the old model
 * of its extension zone. The predefined-data converters combine canBeRegisterPredefinedChanges
 * with their own id sets. They then call createNewChangesSource, which runs
 * newChangesForDataExchange once per data exchange and builds one query each.
 */
package com._1c.dmf.v8.converters.entities.changerec;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.predicates.IEntitiesModelParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.model.entities.SeparatorInfo;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.query.Query;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.RowSource;
import com._1c.dmf.v8.converters.entities.Correlations;
import com._1c.dmf.v8.converters.entities.MdObjectWithPredefined;
import com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.eq;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.value;
import static com._1c.dmf.model.expressions.Expressions.and;
import static com._1c.dmf.model.expressions.Expressions.attribute;
import static com._1c.dmf.model.expressions.Expressions.boolValue;
import static com._1c.dmf.model.expressions.Expressions.eq;
import static com._1c.dmf.model.expressions.Expressions.in;
import static com._1c.dmf.model.expressions.Expressions.isNull;
import static com._1c.dmf.model.expressions.Expressions.isTrue;
import static com._1c.dmf.model.expressions.Expressions.not;
import static com._1c.dmf.model.query.Queries.column;
import static com._1c.dmf.model.query.Queries.select;
import static com._1c.dmf.model.query.Queries.where;
import static com._1c.dmf.model.rowsources.RowSources.innerJoin;
import static com._1c.dmf.model.rowsources.RowSources.leftJoin;
import static com._1c.dmf.model.rowsources.RowSources.on;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.predefinedIdValues;
import static com._1c.dmf.v8.converters.entities.Correlations.isNewMdObject;
import static com._1c.dmf.v8.converters.entities.SeparatorUtils.createSeparatorColumns;
import static com._1c.dmf.v8.converters.parameters.Parameters.CHANGE_REC;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.UPDATE_PREDEFINED_DATA;

public class ChangeRecUtils
{
	public static IPredicate<IParametersHolder, IComparisonContext> isChangeRec()
	{
		// An entity counts as a change-registration table exactly when it carries CHANGE_REC.
		return has(CHANGE_REC);
	}

	public static IPredicate<INewEntityParameterHolder, IComparisonContext> newMdObject(
		IPredicate<? super INewEntityParameterHolder, ? super IComparisonContext> predicate)
	{
		// Evaluates the inner predicate on the metadata object rather than on the table, so
		// conditions such as RECORDING_MODE or UPDATE_PREDEFINED_DATA are read from the object.
		return (context, parameterHolder) -> predicate.match(context, mdObject(context, parameterHolder));
	}

	public static IPredicate<IEntityParameterHolder, IComparisonContext> mdObject(
		IPredicate<? super IEntityParameterHolder, ? super IComparisonContext> predicate)
	{
		return (context, parameterHolder) -> predicate.match(context, mdObject(context, parameterHolder));
	}

	public static INewEntityParameterHolder mdObject(IComparisonContext context, INewEntityParameterHolder parameterHolder)
	{
		// Uses find, so the metadata object must exist in the same owning model under the table's
		// CHANGE_REC value.
		return parameterHolder.getOwner().find(context, MD_OBJECT_ID, CHANGE_REC.value(context, parameterHolder));
	}

	public static IEntityParameterHolder mdObject(IComparisonContext context, IEntityParameterHolder parameterHolder)
	{
		return parameterHolder.getOwner().find(context, MD_OBJECT_ID,
			CHANGE_REC.value(context, parameterHolder));
	}

	public static IPredicate<INewEntityParameterHolder, IEntityComparisonContext> oldChangeRec(
		IPredicate<? super IOldEntityParameterHolder, ? super IEntityComparisonContext> predicate)
	{
		// A missing old table makes the result false before the inner predicate runs, so the inner
		// predicate never receives null.
		return (context, parameterHolder) -> {
			IOldEntityParameterHolder old = ChangeRecUtils.oldChangeRec(context, parameterHolder);
			return old != null && predicate.match(context, old);
		};

	}

	public static IPredicate<INewEntityParameterHolder, IEntityComparisonContext> isNewChangeRec()
	{
		// True when the old model has no table with the same CHANGE_REC value.
		return (context, parameterHolder) -> ChangeRecUtils.oldChangeRec(context, parameterHolder) == null;
	}

	@Nullable
	public static IOldEntityParameterHolder oldChangeRec(IEntityComparisonContext context, INewEntityParameterHolder changeRec)
	{
		UUID mdObjectId = CHANGE_REC.value(context, changeRec);
		// Searches only the old model of the new entity's extension zone. tryFind returns null
		// when nothing matches, hence the @Nullable result.
		IOldEntityParameterHolder oldChangeRec = context.getOldModel(changeRec.getEntity().getExtZone())
			.tryFind(context, CHANGE_REC, mdObjectId);
		return oldChangeRec;
	}

	public static IPredicate<INewEntityParameterHolder, IEntityComparisonContext> canBeRegisterPredefinedChanges()
	{
		// Registrations of predefined items are possible only when
		// Correlations.compatibility832Enabled does not hold, the metadata object existed in the
		// old model, and its UPDATE_PREDEFINED_DATA equals true.
		return and(
			isChangeRec(),
			not(Correlations.compatibility832Enabled()),
			newMdObject(
				and(
					not(isNewMdObject()),
					eq(UPDATE_PREDEFINED_DATA, value(true))
				)
			)
		);
	}

	public static Query newChangesForDataExchange(DataExchange dataExchange, MdObjectWithPredefined mdObject,
		ChangeRec changeRec, @Nullable ChangeRec oldChangeRec, Set<UUID> predefinedIds)
	{
		FromEntityReference dataExchangeRef = dataExchange.createEntityReference();
		FromEntityReference mdObjectRef = mdObject.createEntityReference();
		// A join on a constant true condition pairs every exchange node with every row of the
		// metadata object; the where condition below narrows these pairs.
		RowSource rowSource = innerJoin(dataExchangeRef, mdObjectRef, isTrue(boolValue(true)));
		// Keeps rows whose predefined id is in predefinedIds and drops pairs with the current
		// node, comparing its predefinedId with the THIS_ENDPOINT_ID bytes. For example, three
		// nodes (one the current node) and two matching predefined rows give six pairs, of which
		// four remain.
		BooleanExpression condition = and(
			in(mdObject.predefinedIdExpression(mdObjectRef), predefinedIdValues(predefinedIds)),
			not(eq(attribute(dataExchangeRef, dataExchange.predefinedId()), dataExchange.thisEndpointIdExpression()))
		);
		// Исключаем изменения, уже зарегистрированные в старой таблице регистраций
		if (oldChangeRec != null)
		{
			FromEntityReference oldChangeRecRef = oldChangeRec.createEntityReference();
			// A left join against the old table on object id and node id gives a non-null old id
			// only where that change was already registered for that node.
			rowSource = leftJoin(rowSource, oldChangeRecRef, on(
				and(
					eq(attribute(mdObjectRef, mdObject.id()), attribute(oldChangeRecRef, oldChangeRec.id())),
					eq(attribute(dataExchangeRef, dataExchange.id()), attribute(oldChangeRecRef, oldChangeRec.endpoint()))
				)
			));
			// Keeping only null old ids drops the pairs that are already registered, so the old
			// and new rows do not repeat the same node and object.
			condition = and(condition, isNull(attribute(oldChangeRecRef, oldChangeRec.id())));
		}
		// For each separator of the metadata object that the exchange entity also has, the two
		// values must be equal, so nodes get only rows from their own separated area. A separator
		// the exchange entity lacks adds no condition.
		for (SeparatorInfo si : mdObject.entity().getSeparators())
		{
			if (dataExchange.entity().hasSeparator(si.getSeparatorId()))
			{
				SeparatorInfo dataExchangeSeparator = dataExchange.entity().getSeparator(si.getSeparatorId());
				condition = and(condition, eq(attribute(dataExchangeRef, dataExchangeSeparator.getAttribute()),
					attribute(mdObjectRef, si.getAttribute())));
			}
		}
		// The columns are named after the new table's endpoint and id attributes. Separator
		// columns are taken from the metadata object for the new table's separators.
		return select(
			ImmutableList.<Query.QueryColumn>builder()
				.add(column(changeRec.endpoint().getName(), attribute(dataExchangeRef, dataExchange.id())))
				.add(column(changeRec.id().getName(), attribute(mdObjectRef, mdObject.id())))
				.addAll(createSeparatorColumns(mdObjectRef, changeRec.entity()))
				.build(),
			rowSource,
			where(condition)
		);
	}

	public static Collection<IRowSourceParameterHolder> createNewChangesSource(ChangeRec changeRec,
		Function<DataExchange, Query> newChangesQuery)
	{
		// Builds one row source per data exchange in dataExchanges order, so an empty exchange
		// list yields an empty collection.
		return changeRec.dataExchanges().stream()
			.map(newChangesQuery)
			.map(query -> ParameterHolders.fromQuery(changeRec.parameterHolder(), query))
			.collect(Collectors.toList());
	}
}
