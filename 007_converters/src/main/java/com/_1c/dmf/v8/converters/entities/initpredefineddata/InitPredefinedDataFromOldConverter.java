/*
 * Fills a new predefined-data initialization table from its counterpart in the old metadata model.
 * The convert condition selects init-PD entities whose old counterpart lookup succeeds, and the
 * validator requires both tables to carry a PREDEFINED_DATA_INITIALIZED item. createRowSources
 * compares the old and new separators. If none were removed, the old table is reused as is;
 * otherwise a grouped query keeps only the surviving separators and the initialized flag.
 */
package com._1c.dmf.v8.converters.entities.initpredefineddata;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.model.entities.SeparatorInfo;
import com._1c.dmf.model.expressions.AttributeExpression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.query.Queries;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.entities.InitPDTable;
import com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Конвертер таблицы инициализации предопределенных данных, для которой есть соответствие в старой версии метаданных.
 * Данные берутся из старой таблицы {@link InitPDTable}; если часть разделителей удалена, строки группируются
 * по оставшимся разделителям.
 */
public class InitPredefinedDataFromOldConverter implements IEntityConverter {

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
        // isNewInitPD is true when the old counterpart lookup returns null, so its negation means
        // a counterpart exists. NewInitPredefinedDataConverter requires isNewInitPD, so the two
        // converters never match the same entity.
        return CommonPredicates.and(
                InitPredefinedDataUtils.isInitPD(), CommonPredicates.not(InitPredefinedDataUtils.isNewInitPD()));
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
        // The oldInitPD predicate yields false when there is no counterpart; otherwise it applies
        // the same item check to the old entity.
        return CommonPredicates.and(CommonPredicates.hasItem(CommonPredicates.has(Parameters.PREDEFINED_DATA_INITIALIZED)),
                InitPredefinedDataUtils.oldInitPD(
                        CommonPredicates.hasItem(CommonPredicates.has(Parameters.PREDEFINED_DATA_INITIALIZED))));
    }

    @Override
    public Collection<IRowSourceParameterHolder> createRowSources(IEntityComparisonContext context,
            INewEntityParameterHolder entity) {

        // The convert condition has already required this lookup to find a counterpart.
        InitPDTable oldInitPD = InitPDTable.initPDTable(context,
                InitPredefinedDataUtils.oldInitPD(context, entity));

        // A separator counts as deleted when the old table has it and the new entity has no
        // separator with the same id. For example, old separators {A, B} and new {A} give {B}.
        Set<UUID> deletedSeparators = oldInitPD.entity().getSeparators().stream()
                .map(SeparatorInfo::getSeparatorId)
                .filter(id -> !entity.getEntity().hasSeparator(id))
                .collect(Collectors.toSet());

        if (deletedSeparators.isEmpty()) {
            // With every old separator still present, the old rows already have the shape the new
            // table needs.
            return ImmutableList.of(ParameterHolders.fromEntity(oldInitPD.parameterHolder()));
        }

        FromEntityReference oldInitPDRef = oldInitPD.createEntityReference();

        List<AttributeExpression> columnExpressions = Lists.newArrayList();
        // Surviving separators keep the old table's order, and the initialized flag is appended
        // last.
        for (SeparatorInfo si : oldInitPD.entity().getSeparators()) {
            if (entity.getEntity().hasSeparator(si.getSeparatorId())) {
                columnExpressions.add(Expressions.attribute(oldInitPDRef, si.getAttribute()));
            }
        }
        columnExpressions.add(Expressions.attribute(oldInitPDRef, oldInitPD.pdInitialized()));

        // Columns are named after the old attributes, and the query groups by every selected
        // column. With old {A, B} and new {A}, the old rows (a1, b1, true) and (a1, b2, true)
        // collapse into a single row (a1, true).
        return ImmutableList.of(
            ParameterHolders.fromQuery(
                oldInitPD.parameterHolder(),
                Queries.select(
                    columnExpressions.stream().map(ce -> Queries.column(ce.getAttribute().getName(), ce))
                            .collect(Collectors.toList()),
                    RowSources.disableSeparators(Queries.from(oldInitPDRef), deletedSeparators),
                    Queries.groupBy(columnExpressions)
                )
            )
        );
    }

}
