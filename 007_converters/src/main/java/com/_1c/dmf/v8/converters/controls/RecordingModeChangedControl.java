/*
 * Adds a control when an information register switches from independent to subordinate recording
 * mode, built from a query over the old object's records. It fires only for an object with an
 * earlier version whose old mode is INDEPENDENT and whose new mode is SUBORDINATE. The reverse
 * switch, or any other pair of modes, produces no control.
 */
package com._1c.dmf.v8.converters.controls;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.predicates.IControlConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.model.query.Queries;
import com._1c.dmf.v8.converters.entities.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.recorder.RecordingMode;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.eq;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.value;
import static com._1c.dmf.model.expressions.Expressions.one;
import static com._1c.dmf.model.query.Queries.column;
import static com._1c.dmf.model.rowsources.RowSources.fromEntity;
import static com._1c.dmf.v8.converters.entities.ControlHelper.control;

public class RecordingModeChangedControl implements IControlConverter {
    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
        return and(
                // есть идентификатор объекта метаданных
                has(Parameters.MD_OBJECT_ID),
                // у него были предыдущие версии
                not(Correlations.isNewMdObject()),
                // объект ведется в режиме подчинения регистратора
                eq(Parameters.RECORDING_MODE, value(RecordingMode.SUBORDINATE)),
                // а раньше в режиме независимого
                eq(Correlations.oldMdObject(Parameters.RECORDING_MODE), value(RecordingMode.INDEPENDENT))
        );
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
        // Only the code and ID read in createControl are required. createControl reaches the old
        // object itself through Correlations.
        return and(has(Parameters.MD_OBJECT_CODE), has(Parameters.MD_OBJECT_ID));
    }

    /**
     * The query selects the constant one as column EXIST for every row of the old entity, so any
     * returned row shows that old records exist. An empty register yields no rows. This file
     * builds its control with control rather than criticalControl.
     */
    @Override
    public Control createControl(IEntityComparisonContext context, INewEntityParameterHolder entity) {
        // ошибка возникает только в случае, если набор записей не пустой
        return control("INFO_REG_RECORDS_DELETED",
                Parameters.MD_OBJECT_CODE.value(context, entity),
                Parameters.MD_OBJECT_ID.value(context, entity),
                Queries.select(
                        Queries.columns(
                                column("EXIST", one())
                        ),
                        fromEntity(Correlations.oldMdObject(context, entity).getEntity())
                )
        );
    }
}
