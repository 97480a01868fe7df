/*
 * Builds a uniqueness control for an information register whose record key may have changed
 * between configurations. getConvertCondition fires for a register with an earlier version when
 * any of these holds: its periodicity or recording mode changed, a dimension was removed, a new
 * dimension has no identical old attribute, or separators could break uniqueness. createControl
 * gathers the key attributes and hands them to controlUnique under all separation modes: the
 * dimensions, plus the period for periodic registers and the recorder when periodicity is
 * RECORDER_POS. getValidator requires the period and recorder items that createControl looks up.
 */
package com._1c.dmf.v8.converters.controls;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IControlConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterHolderWithItems;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.v8.converters.entities.ControlHelper;
import com._1c.dmf.v8.converters.entities.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.inforegperiod.InfoRegPeriodicity;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.difference;
import static com._1c.dmf.comparator.predicates.CommonPredicates.eq;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.hasItem;
import static com._1c.dmf.comparator.predicates.CommonPredicates.if_;
import static com._1c.dmf.comparator.predicates.CommonPredicates.isEmpty;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.or;
import static com._1c.dmf.comparator.predicates.CommonPredicates.then;
import static com._1c.dmf.comparator.predicates.CommonPredicates.value;
import static com._1c.dmf.v8.converters.entities.ControlHelper.canBecomeNonUniqueDueToSeparators;
import static com._1c.dmf.v8.converters.entities.ControlHelper.controlUnique;
import static com.google.common.collect.Lists.newArrayList;
import static java.util.stream.Collectors.toList;

public class InfoRegUniqueControl implements IControlConverter {
    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
        // The or-branch holds if any single change holds. For example, old dimension IDs {A, B}
        // and new {B, C} give the difference {A}, so the removed-dimension branch alone is enough.
        return and(
                // это регистр сведений
                has(Parameters.INFO_REG),
                // у него были предыдущие версии
                not(Correlations.isNewMdObject()),
                or(
                        // была изменена периодичность
                        not(eq(Parameters.INFO_REG_PERIODICITY, Correlations.oldMdObject(Parameters.INFO_REG_PERIODICITY))),
                        // был изменен способ ведения
                        not(eq(Parameters.RECORDING_MODE, Correlations.oldMdObject(Parameters.RECORDING_MODE))),
                        // были удалены измерения
                        not(isEmpty(difference(Correlations.oldMdObject(dimensions()), dimensions()))),
                        // были изменены измерения
                        not(hasChangedDimensions()),
                        // может стать неуникальным из-за разделителей
                        canBecomeNonUniqueDueToSeparators(ControlHelper.SeparationMode.ALL)
                )
        );
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
        // Each if_ adds a requirement only when its condition holds. A non-periodic register needs
        // no period item, and only RECORDER_POS periodicity needs a recorder item, matching the
        // attributes createControl adds.
        return and(
                has(Parameters.MD_OBJECT_CODE),
                has(Parameters.MD_OBJECT_ID),
                if_(not(eq(Parameters.INFO_REG_PERIODICITY, value(InfoRegPeriodicity.NON_PERIODICAL))),
                        then(hasItem(has(Parameters.PERIOD)))),
                if_(eq(Parameters.INFO_REG_PERIODICITY, value(InfoRegPeriodicity.RECORDER_POS)),
                        then(hasItem(has(Parameters.RECORDER)))));
    }

    @Override
    public Control createControl(IEntityComparisonContext context, INewEntityParameterHolder entity) {

        List<Attribute> otherAttrs = newArrayList();
        // Dimension attributes of the new entity form the base of the key. The list is empty for a
        // register with no dimensions, and the period or recorder may still be appended.
        otherAttrs.addAll(entity.getItems()
                .filter(a -> Parameters.INFO_REG_DIMENSION.isPresent(context, a))
                .map(IAttributeParameterHolder::getAttribute)
                .collect(toList()));
        // При необходимости анализируем период
        if (!InfoRegPeriodicity.NON_PERIODICAL.equals(Parameters.INFO_REG_PERIODICITY.value(context, entity))) {
            otherAttrs.add(entity.find(context, Parameters.PERIOD).getAttribute());
        }

        // При необходимости анализируем регистратор
        if (InfoRegPeriodicity.RECORDER_POS.equals(Parameters.INFO_REG_PERIODICITY.value(context, entity))) {
            // A RECORDER_POS register also passes the periodic check above, since RECORDER_POS is
            // not NON_PERIODICAL, so its key holds both the period and the recorder.
            otherAttrs.add(entity.find(context, Parameters.RECORDER).getAttribute());
        }

        // Проверка уникальности относительно разделения рассматривается во всех разрезах
        return controlUnique("INFO_REG_NOT_UNIQUE", context, entity,
                ControlHelper.SeparationMode.ALL,
                ImmutableList.of(),
                otherAttrs);
    }

    /**
     * Returns true when every dimension attribute of the new entity is among the keys of the map
     * Correlations.identicalAttributes gives. The convert condition negates it to catch a
     * dimension with no identical counterpart. A register with no dimensions yields an empty set
     * and therefore true.
     */
    private static IPredicate<INewEntityParameterHolder, IEntityComparisonContext> hasChangedDimensions() {
        return (c, e) -> {
            // Получим соответствие между старыми и новыми атрибутами метаданных
            Map<Attribute, Attribute> identicalAttributes = Correlations.identicalAttributes(c, e.getEntity());

            return identicalAttributes.keySet().containsAll(
                    e.getItems().filter(a -> Parameters.INFO_REG_DIMENSION.isPresent(c, a))
                            .map(IAttributeParameterHolder::getAttribute)
                            .collect(Collectors.toSet()));
        };
    }

    /**
     * Maps a holder to the MD_OBJECT_ID values of its dimension items. isPresent always returns
     * true, so difference in the convert condition always gets a set, which is empty when there
     * are no dimensions.
     */
    private static IParameterPointer<IParameterHolderWithItems<? extends IParametersHolder>, IComparisonContext, Set<UUID>> dimensions() {
        return new IParameterPointer<IParameterHolderWithItems<? extends IParametersHolder>, IComparisonContext, Set<UUID>>() {
            @Override
            public boolean isPresent(IComparisonContext context, IParameterHolderWithItems<? extends IParametersHolder> parametersHolder) {
                return true;
            }

            @Override
            public Set<UUID> value(IComparisonContext context, IParameterHolderWithItems<? extends IParametersHolder> parametersHolder) {
                return parametersHolder.getItems()
                        .filter(a -> Parameters.INFO_REG_DIMENSION.isPresent(context, a))
                        .map(a -> Parameters.MD_OBJECT_ID.value(context, a))
                        .collect(Collectors.toSet());
            }
        };
    }
}
