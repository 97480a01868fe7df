/*
 * Fills a new predefined-data initialization table when the table has no old counterpart but its
 * metadata object existed in the old model. Eligibility is decided through the metadata object,
 * which is found by MD_OBJECT_ID matching the entity's INIT_PREDEFINED_DATA value. The rows come
 * from the old metadata object's table, keeping only rows whose IS_METADATA attribute is true. The
 * query groups those rows by the separators, and the flag is output under the new table's
 * initialized-column name.
 */
package com._1c.dmf.v8.converters.entities.initpredefineddata;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.model.configuration.Parameter;
import com._1c.dmf.model.configuration.ParameterCollection;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.query.Queries;
import com._1c.dmf.model.query.Query;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.v8.converters.entities.Correlations;
import com._1c.dmf.v8.converters.entities.InitPDTable;
import com._1c.dmf.v8.converters.entities.MdObjectWithId;
import com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Конвертер новой таблицы инициализации предопределенных данных {@link InitPDTable} для объекта метаданных,
 * существовавшего в старой версии: признак инициализации заполняется по строкам старого объекта,
 * помеченным как метаданные, с группировкой по разделителям.
 */
public class NewInitPredefinedDataConverter implements IEntityConverter {

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
        // All four conditions must hold. The entity is init PD, it has no old init-PD counterpart,
        // its metadata object is not new, and the old metadata object passes
        // Correlations.compatibility832Enabled().
        return CommonPredicates.and(
                InitPredefinedDataUtils.isInitPD(),
                InitPredefinedDataUtils.isNewInitPD(),
                InitPredefinedDataUtils.mdObject(CommonPredicates.not(Correlations.isNewMdObject())),
                InitPredefinedDataUtils.mdObject(Correlations.oldMdObject(Correlations.compatibility832Enabled()))
        );
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
        // The new table must expose an item with PREDEFINED_DATA_INITIALIZED, and the old metadata
        // object must expose an item with IS_METADATA, because createRowSources reads both.
        return CommonPredicates.and(
                CommonPredicates.hasItem(CommonPredicates.has(Parameters.PREDEFINED_DATA_INITIALIZED)),
                InitPredefinedDataUtils.mdObject(
                        Correlations.oldMdObject(CommonPredicates.hasItem(CommonPredicates.has(Parameters.IS_METADATA)))
                )
        );
    }

    @Override
    public Collection<IRowSourceParameterHolder> createRowSources(IEntityComparisonContext context,
            INewEntityParameterHolder entity) {

        // The new table is used here only to name the output flag column.
        InitPDTable initPDTable = InitPDTable.initPDTable(context, entity);
        // The old metadata object is reached through the new one, using the same resolution as the
        // convert condition.
        MdObjectWithId oldMdObject = MdObjectWithId.mdObjectWithId(context,
                Correlations.oldMdObject(context, InitPredefinedDataUtils.mdObject(context, entity)));

        FromEntityReference oldMdObjectRef = oldMdObject.createEntityReference();

        // Columns are the old object's separators in its own order, followed by its isMetadata
        // value renamed to the new table's pdInitialized column name.
        List<Query.QueryColumn> columns = ImmutableList.<Query.QueryColumn>builder()
                .addAll(oldMdObject.entity().getSeparators().stream()
                        .map(separator -> Queries.column(separator.getAttribute().getName(),
                                Expressions.attribute(oldMdObjectRef, separator.getAttribute()))).iterator())
                .add(Queries.column(initPDTable.pdInitialized().getName(),
                        Expressions.attribute(oldMdObjectRef, oldMdObject.isMetadata())))
                .build();

        // The where clause keeps only isMetadata-true rows, so the output flag is always true, and
        // grouping leaves one row per distinct separator combination. For example, (area 1, true),
        // (area 1, true), (area 2, true) become two rows. The map attaches the
        // PREDEFINED_DATA_INITIALIZED parameter to the flag column.
        return ImmutableList.of(
            ParameterHolders.fromQuery(
                oldMdObject.parameterHolder(),
                    Queries.select(columns, oldMdObjectRef,
                            Queries.where(
                                    Expressions.isTrue(Expressions.attribute(oldMdObjectRef, oldMdObject.isMetadata()))),
                            Queries.groupBy(columns.stream().map(Query.QueryColumn::getExpression).collect(Collectors.toList()))
                    ),
                    ImmutableMap.of(initPDTable.pdInitialized().getName(), ParameterCollection.ParameterCollectionBuilder.parameterCollection()
                            .add(Parameter.ParameterBuilder.parameter(Parameters.PREDEFINED_DATA_INITIALIZED.getName()))
                            .build()
                    )
            )
        );
    }

}
