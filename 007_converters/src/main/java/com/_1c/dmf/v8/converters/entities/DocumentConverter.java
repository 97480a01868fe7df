/*
 * Carries documents that exist in both models by reading the old entity unchanged. The convert
 * condition requires DOCUMENT and an old counterpart by MD_OBJECT_ID, which lets createRowSources
 * call the throwing oldMdObject. The validator applies one set of numbering and attribute checks
 * to the new document and to its old counterpart, so the table can only be copied when both sides
 * share that shape.
 */
package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.number.NumberPeriodicity;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * Для простого документа с нумерацией исходная таблица идентична целевой.
 */
public class DocumentConverter implements IEntityConverter {

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
        return CommonPredicates.and(CommonPredicates.has(Parameters.DOCUMENT),
                CommonPredicates.not(Correlations.isNewMdObject()));
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
        // The old side must also carry DOCUMENT; if no counterpart is found, the oldMdObject
        // predicate yields false and validation fails.
        return CommonPredicates.and(
                // Параметры и реквизиты нового документа
                checkParametersAndAttributes(),
                Correlations.oldMdObject(
                        // Параметры и реквизиты соответствующего документа старой модели
                        CommonPredicates.and(CommonPredicates.has(Parameters.DOCUMENT),
                                checkParametersAndAttributes())
                )
        );
    }

    /**
     * Requires the parameters MD_OBJECT_ID, NUMBER_PERIODICITY, CODE_TYPE, CODE_LENGTH and
     * CHECK_CODE_UNIQUE, and items carrying ID, ROWVERSION, MARKED, DATE and POSTED.
     */
    private IPredicate<? super IEntityParameterHolder, ? super IComparisonContext> checkParametersAndAttributes() {
        // Two rules depend on values. A CODE_LENGTH above 0 needs an item with both CODE and
        // NUMBER, so a length of 0 needs none. An item with NUMBER, when the periodicity is not
        // NON_PERIODICAL, needs an item with NUMBER_PREFIX.
        return CommonPredicates.and(
                CommonPredicates.has(Parameters.MD_OBJECT_ID),
                CommonPredicates.has(Parameters.NUMBER_PERIODICITY),
                CommonPredicates.has(Parameters.CODE_TYPE),
                CommonPredicates.has(Parameters.CODE_LENGTH),
                CommonPredicates.if_(CommonPredicates.gt(Parameters.CODE_LENGTH, CommonPredicates.value(0)),
                        CommonPredicates.then(CommonPredicates.hasItem(CommonPredicates.and(
                                CommonPredicates.has(Parameters.CODE),
                                CommonPredicates.has(Parameters.NUMBER)
                        )))
                ),
                CommonPredicates.if_(CommonPredicates.and(
                        CommonPredicates.hasItem(CommonPredicates.has(Parameters.NUMBER)),
                        CommonPredicates.not(CommonPredicates.eq(Parameters.NUMBER_PERIODICITY,
                                CommonPredicates.value(NumberPeriodicity.NON_PERIODICAL)))
                ), CommonPredicates.then(CommonPredicates.hasItem(
                        CommonPredicates.has(Parameters.NUMBER_PREFIX)
                        )
                )),
                CommonPredicates.has(Parameters.CHECK_CODE_UNIQUE),
                CommonPredicates.hasItem(CommonPredicates.has(Parameters.ID)),
                CommonPredicates.hasItem(CommonPredicates.has(Parameters.ROWVERSION)),
                CommonPredicates.hasItem(CommonPredicates.has(Parameters.MARKED)),
                CommonPredicates.hasItem(CommonPredicates.has(Parameters.DATE)),
                CommonPredicates.hasItem(CommonPredicates.has(Parameters.POSTED))
        );

    }

    /**
     * Берёт строки из соответствующей сущности старой модели.
     */
    @Override
    public Collection<IRowSourceParameterHolder> createRowSources(IEntityComparisonContext context,
            INewEntityParameterHolder entity) {
        // Reads rows from the old counterpart, which the convert condition has already confirmed.
        return ImmutableList.of(
                ParameterHolders.fromEntity(Correlations.oldMdObject(context, entity))
        );
    }
}
