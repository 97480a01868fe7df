/*
 * Builds a uniqueness control over the old records of an accumulation register, keyed by the pair
 * of the old RECORDER and LINE_NO attributes. The convert condition covers existing metadata
 * objects that carry ACCUM_REG and that canBecomeNonUniqueDueToSeparators reports under
 * INDEPENDENT separation. The validator then requires the object code and id, and requires the old
 * object to hold ACCUM_REG with both RECORDER and LINE_NO items. createControl looks up those two
 * items with find and passes them to controlUnique under the code AR_TU_NOTUNIQUE.
 */
package com._1c.dmf.v8.converters.controls;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.hasItem;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.v8.converters.entities.ControlHelper.SeparationMode.INDEPENDENT;
import static com._1c.dmf.v8.converters.entities.ControlHelper.canBecomeNonUniqueDueToSeparators;
import static com._1c.dmf.v8.converters.entities.ControlHelper.controlUnique;
import static com._1c.dmf.v8.converters.entities.Correlations.isNewMdObject;
import static com._1c.dmf.v8.converters.entities.Correlations.oldMdObject;
import static com._1c.dmf.v8.converters.parameters.Parameters.ACCUM_REG;
import static com._1c.dmf.v8.converters.parameters.Parameters.LINE_NO;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_CODE;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.RECORDER;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.predicates.IControlConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.changes.Control;
import com.google.common.collect.ImmutableList;

public class AccumRefUniqueControl implements IControlConverter
{
    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition()
    {
        // All three terms must hold. isNewMdObject is negated because createControl reads
        // everything from the correlated old object rather than from the new entity.
        return and(has(ACCUM_REG), not(isNewMdObject()), canBecomeNonUniqueDueToSeparators(INDEPENDENT));
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator()
    {
        return and(has(MD_OBJECT_CODE),
            has(MD_OBJECT_ID),
            oldMdObject(and(has(ACCUM_REG), hasItem(has(RECORDER)), hasItem(has(LINE_NO)))));
    }

    @Override
    public Control createControl(IEntityComparisonContext comparisonContext, INewEntityParameterHolder entity)
    {
        // The old register is resolved once and reused for both attribute lookups and as the
        // entity passed to controlUnique.
        IOldEntityParameterHolder oldAccumReg = oldMdObject(comparisonContext, entity);

        // The key list holds RECORDER first, then LINE_NO, both from the old register. The empty
        // second list passes no further attributes. INDEPENDENT matches the mode tested in the
        // convert condition.
        return controlUnique("AR_TU_NOTUNIQUE",
            comparisonContext,
            oldAccumReg,
            INDEPENDENT,
            ImmutableList.of(oldAccumReg.find(comparisonContext, RECORDER).getAttribute(),
                oldAccumReg.find(comparisonContext, LINE_NO).getAttribute()),
            ImmutableList.of());
    }
}
