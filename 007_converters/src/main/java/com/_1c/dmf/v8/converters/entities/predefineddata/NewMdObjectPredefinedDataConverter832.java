/*
 * Produces the predefined data rows of a metadata object that is new in the configuration and has
 * no separators, under compatibility mode 8.3.2. createRowSources wraps the object in
 * MdObjectWithPredefined and builds a fixed data source from its predefined data. It selects all
 * of that source's columns plus an isMetadata flag set to true, as one parameter holder.
 */
package com._1c.dmf.v8.converters.entities.predefineddata;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.model.query.Query.QueryColumn;
import com._1c.dmf.model.rowsources.FixedData;
import com._1c.dmf.v8.converters.entities.MdObjectWithPredefined;
import com._1c.dmf.v8.converters.entities.SeparatorUtils;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.hasItem;
import static com._1c.dmf.comparator.predicates.CommonPredicates.isEmpty;
import static com._1c.dmf.model.expressions.Expressions.boolValue;
import static com._1c.dmf.model.query.Queries.column;
import static com._1c.dmf.model.query.Queries.select;
import static com._1c.dmf.v8.converters.entities.Correlations.compatibility832Enabled;
import static com._1c.dmf.v8.converters.entities.Correlations.isNewMdObject;
import static com._1c.dmf.v8.converters.entities.MdObjectWithPredefined.mdObjectWithPredefined;
import static com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders.fromQuery;
import static com._1c.dmf.v8.converters.parameters.Parameters.IS_METADATA;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.PREDEFINED_DATA;

/**
 * Создание предопределённых данных для нового объекта метаданных в режиме совместимости 8.3.2.
 */
public class NewMdObjectPredefinedDataConverter832 implements IEntityConverter {

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
        // Requires an object id, a new metadata object, 8.3.2 mode, predefined data and an empty
        // list of separator ids.
        return and(has(MD_OBJECT_ID), isNewMdObject(), compatibility832Enabled(),
                has(PREDEFINED_DATA),
                // Конвертер не срабатывает для метаданных с разделителями.
                isEmpty(SeparatorUtils.separatorUuids()));
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
        // The row source writes the isMetadata column, so validation requires an item carrying the
        // IS_METADATA parameter.
        return hasItem(has(IS_METADATA));
    }

    @Override
    public Collection<IRowSourceParameterHolder> createRowSources(
            IEntityComparisonContext context, INewEntityParameterHolder entity
    ) {
        MdObjectWithPredefined mdObject = mdObjectWithPredefined(context, entity);
        // No join or filter is applied, so every predefined item of the new object is inserted; as
        // the object is new, no stored items exist to compare against.
        FixedData predefinedData = PredefinedDataUtils.createPredefinedDataSource832(mdObject);
        // The query has no where clause and no key column argument.
        return ImmutableList.of(
                fromQuery(entity, select(ImmutableList.<QueryColumn>builder()
                        .addAll(predefinedData.columnsToQuery())
                        .add(column(mdObject.isMetadata().getName(), boolValue(true)))
                        .build(), predefinedData))
        );
    }

}
