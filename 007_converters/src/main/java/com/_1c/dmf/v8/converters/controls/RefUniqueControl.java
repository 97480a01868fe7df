/*
 * Adds a reference-uniqueness control for a metadata object that existed before, has an identifier
 * item, and could lose uniqueness through separators at least in the independent separation mode.
 * Building the control itself is left to ControlHelper.controlRefUnique.
 */
package com._1c.dmf.v8.converters.controls;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.predicates.IControlConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.v8.converters.entities.ControlHelper;
import com._1c.dmf.v8.converters.entities.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.hasItem;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.v8.converters.entities.ControlHelper.canBecomeNonUniqueDueToSeparators;
import static com._1c.dmf.v8.converters.entities.ControlHelper.controlRefUnique;

/**
 * Контроль уникальности ссылок
 */
public class RefUniqueControl implements IControlConverter {

    /**
     * All four conditions must hold. An object with no item carrying the ID parameter, or a new
     * object with no old counterpart, gets no control.
     */
    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
        return and(
                // есть идентификатор объекта метаданных
                has(Parameters.MD_OBJECT_ID),
                // есть соответствующий объект в старой конфигурации
                not(Correlations.isNewMdObject()),
                // есть реквизит-идентификатор
                hasItem(has(Parameters.ID)),
                // Может стать неуникальным хотя бы в независимом разрезе
                canBecomeNonUniqueDueToSeparators(ControlHelper.SeparationMode.INDEPENDENT)
        );
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
        return and(
                has(Parameters.MD_OBJECT_CODE),
                has(Parameters.MD_OBJECT_ID)
        );
    }

    @Override
    public Control createControl(IEntityComparisonContext context, INewEntityParameterHolder entity) {
        // The old object found through Correlations is passed, not the new entity. The convert
        // condition excludes new objects, so an old counterpart is expected here.
        return controlRefUnique(context, Correlations.oldMdObject(context, entity));
    }
}
