/*
 * Carries information registers that exist in both models by reading the old entity unchanged. The
 * convert condition requires INFO_REG and an old counterpart, and rejects a change from an
 * independent to a subordinate recording mode. The validator checks, for both the new register and
 * its old counterpart, the parameters and the items required by periodicity and recording mode.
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
import com._1c.dmf.v8.converters.parameters.inforegperiod.InfoRegPeriodicity;
import com._1c.dmf.v8.converters.parameters.recorder.RecordingMode;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * Для регистра с текущими метаданными исходная таблица идентична целевой.
 * <p>
 * Обрабатывает следующие варианты перехода:
 * <ul>
 * <li>С независимого на независимое</li>
 * <li>С подчинённого на независимое</li>
 * <li>С подчинённого на подчинённое</li>
 * </ul>
 */
public class InfoRegConverter implements IEntityConverter {
    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
        // The inner conjunction matches only old INDEPENDENT with new SUBORDINATE, and its
        // negation rejects that case. Example: old SUBORDINATE with new INDEPENDENT gives false
        // inside, so the register is accepted.
        return CommonPredicates.and(
                CommonPredicates.has(Parameters.INFO_REG),
                CommonPredicates.not(Correlations.isNewMdObject()),
                CommonPredicates.not(CommonPredicates.and(
                        CommonPredicates.eq(Correlations.oldMdObject(Parameters.RECORDING_MODE),
                                CommonPredicates.value(RecordingMode.INDEPENDENT)),
                        CommonPredicates.eq(Parameters.RECORDING_MODE, CommonPredicates.value(RecordingMode.SUBORDINATE))
                ))
        );
    }

    /**
     * The old side must also carry INFO_REG; with no counterpart, the oldMdObject predicate yields
     * false.
     */
    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
        /*
         * Проверяет обязательные параметры регистра в новой модели
         * и в соответствующей сущности старой модели.
         */
        return CommonPredicates.and(
                checkParametersAndAttributes(),
                Correlations.oldMdObject(
                        CommonPredicates.and(
                                CommonPredicates.has(Parameters.INFO_REG),
                                checkParametersAndAttributes()
                        )
                )
        );
    }

    /**
     * Валидация параметров регистра.
     */
    private IPredicate<? super IEntityParameterHolder, ? super IComparisonContext> checkParametersAndAttributes() {
        // Always requires MD_OBJECT_ID, INFO_REG_PERIODICITY and RECORDING_MODE. A periodic
        // register also needs an item with PERIOD, and a SUBORDINATE one needs items with LINE_NO
        // and ACTIVE. Example: a non-periodical independent register needs only the three
        // parameters.
        return CommonPredicates.and(
                CommonPredicates.has(Parameters.MD_OBJECT_ID),
                CommonPredicates.has(Parameters.INFO_REG_PERIODICITY),
                CommonPredicates.has(Parameters.RECORDING_MODE),
                CommonPredicates.if_(CommonPredicates.not(CommonPredicates.eq(Parameters.INFO_REG_PERIODICITY,
                                CommonPredicates.value(InfoRegPeriodicity.NON_PERIODICAL))),
                        CommonPredicates.then(CommonPredicates.hasItem(CommonPredicates.has(Parameters.PERIOD)))
                ),
                CommonPredicates.if_(CommonPredicates.eq(Parameters.RECORDING_MODE,
                        CommonPredicates.value(RecordingMode.SUBORDINATE)), CommonPredicates.then(
                        CommonPredicates.and(
                                CommonPredicates.hasItem(CommonPredicates.has(Parameters.LINE_NO)),
                                CommonPredicates.hasItem(CommonPredicates.has(Parameters.ACTIVE))
                        )
                ))
        );
    }

    /**
     * Берёт строки из соответствующей сущности старой модели.
     */
    @Override
    public Collection<IRowSourceParameterHolder> createRowSources(IEntityComparisonContext context,
            INewEntityParameterHolder p) {
        // Reads rows from the old counterpart, which the convert condition has already confirmed.
        return ImmutableList.of(
                ParameterHolders.fromEntity(Correlations.oldMdObject(context, p))
        );
    }
}
