/*
 * Builds the query that adds predefined items to the stored data of a metadata object when the
 * conversion to 8.3.2 compatibility applies. getConvertCondition picks the objects; getValidator
 * checks their parameters; createRowSources then builds one query. That query takes the new
 * predefined items as fixed rows. If the entity is separated, it pairs each item with each
 * separator combination read from the old configuration. It keeps only the items with no matching
 * id in the old object's table, so items that are already stored are not added again.
 */
package com._1c.dmf.v8.converters.entities.predefineddata;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.eq;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.hasItem;
import static com._1c.dmf.comparator.predicates.CommonPredicates.if_;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.or;
import static com._1c.dmf.comparator.predicates.CommonPredicates.then;
import static com._1c.dmf.model.expressions.Expressions.attribute;
import static com._1c.dmf.model.expressions.Expressions.boolValue;
import static com._1c.dmf.model.expressions.Expressions.column;
import static com._1c.dmf.model.expressions.Expressions.eq;
import static com._1c.dmf.model.expressions.Expressions.isNull;
import static com._1c.dmf.model.expressions.Expressions.one;
import static com._1c.dmf.model.expressions.Expressions.refSelfToRefOne;
import static com._1c.dmf.model.query.Queries.column;
import static com._1c.dmf.model.query.Queries.select;
import static com._1c.dmf.model.query.Queries.where;
import static com._1c.dmf.model.rowsources.RowSources.leftJoin;
import static com._1c.dmf.model.rowsources.RowSources.on;
import static com._1c.dmf.v8.converters.entities.Correlations.compatibility832Enabled;
import static com._1c.dmf.v8.converters.entities.Correlations.isNewMdObject;
import static com._1c.dmf.v8.converters.entities.Correlations.oldCompatibility832Enabled;
import static com._1c.dmf.v8.converters.entities.Correlations.oldMdObject;
import static com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders.fromQuery;
import static com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders.toAdditionalParametersMap;
import static com._1c.dmf.v8.converters.parameters.Parameters.ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.IS_METADATA;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.PREDEFINED_DATA;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.model.entities.SeparatorInfo;
import com._1c.dmf.model.query.Query;
import com._1c.dmf.model.rowsources.FixedData;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.QueryRowSource;
import com._1c.dmf.model.rowsources.RowSource;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.entities.MdObjectWithPredefined;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * Converter that compares PredefinedData between Configurations 8.2 and 8.3.
 *
 */
public class PredefinedDataConverter832 implements IEntityConverter {

	/**
	 * Applies only to an existing object in an 8.3.2-compatible configuration that has predefined
	 * data. That data must differ from the old object's, or the old configuration must not have
	 * had 8.3.2 compatibility. For example, the same predefined data with the old side already at
	 * 8.3.2 gives false, and nothing is converted.
	 */
	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
		return
			and(has(MD_OBJECT_ID),
				not(isNewMdObject()),
				compatibility832Enabled(),
				has(PREDEFINED_DATA),
					or(
						not(eq(PREDEFINED_DATA, oldMdObject(PREDEFINED_DATA))),
						not(oldCompatibility832Enabled())));
	}

	/**
	 * Requires items holding ID and IS_METADATA. When the object is not new, the old object must
	 * also hold an ID item; createRowSources joins on that ID.
	 */
	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
		return
			and(
				hasItem(has(ID)),
				hasItem(has(IS_METADATA)),
				if_(not(isNewMdObject()),
					then(oldMdObject(
						hasItem(has(ID)))))
				);
	}

	@Override
	public Collection<IRowSourceParameterHolder> createRowSources(
			IEntityComparisonContext context,
			INewEntityParameterHolder entity) {
		// Wraps the new object, whose predefined data supply the new rows.
		MdObjectWithPredefined mdObject = MdObjectWithPredefined.mdObjectWithPredefined(context, entity);
		// The old object exists because the convert condition excludes new objects; its table is
		// the one searched for rows already stored.
		MdObjectWithPredefined oldMdObject = MdObjectWithPredefined.mdObjectWithPredefined(context, oldMdObject(context, entity));
		// Columns are filled in a fixed order: separator columns if any, then the predefined item
		// columns, then IsMetadata.
		List<Query.QueryColumn> columns = Lists.newArrayList();
		// A — новые значения предопределенных данных, созданные по параметрам метаобъекта новой конфигурации
		FixedData predefinedData = PredefinedDataUtils.createPredefinedDataSource832(mdObject);
		// Starts as the predefined rows alone and is replaced by the join when the entity has
		// separators.
		RowSource rowSource = predefinedData;
		// Если объект разделенный, необходимо запросить разделители из старой конфигурации
		if (!entity.getEntity().getSeparators().isEmpty()) {
			// B — набор записей информации инициализации
			// Содержит число колонок, соответствующее количеству разделителей в конфигурации
			QueryRowSource separators = RowSources.fromQuery(PredefinedDataUtils.createInitPDQuery(oldMdObject));
			// Присоединение B к А без условия дает все возможные комбинации строк A и B
			rowSource = RowSources.innerJoin(rowSource, separators, on(eq(one(), one())));
			// Запрос выдаст колонки для разделителей
			columns.addAll(separators.columnsToQuery());
		}
		// Запрос выдаст колонки для предопределенных данных
		columns.addAll(predefinedData.columnsToQuery());
		// Запрос выдаст колонку IsMetadata = True
		columns.add(column(mdObject.isMetadata().getName(), boolValue(true)));
		// Запишем для присоединения ссылочное выражение на старый объект
		FromEntityReference oldMdObjectRef = oldMdObject.createEntityReference();
		// One holder for one query. The left join plus the isNull filter keeps only the rows of A
		// with no old row of the same id. For example, items {p1, p2} with only p1 stored give a
		// row for p2 alone. The additional parameters come from the old entity's separators that
		// the new entity also has, resolved through the old configuration model.
		return ImmutableList.of(
			fromQuery(
				entity,
				select(columns,
					leftJoin(rowSource,
						oldMdObjectRef,
						on(
							// A содержит ссылки на объект, поэтому сопоставление A и старого объекта идет по ссылкам
							eq(
								column(predefinedData, mdObject.id().getName()),
								refSelfToRefOne(attribute(oldMdObjectRef, oldMdObject.id())))
						)
					),
					where(isNull(attribute(oldMdObjectRef, oldMdObject.id())))
				),
				oldMdObject.entity().getSeparators().stream()
					.filter(si -> mdObject.entity().hasSeparator(si.getSeparatorId()))
					.map(SeparatorInfo::getAttribute)
					.collect(toAdditionalParametersMap(context.getOldConfigurationModel()))
			)
		);
	}
}
