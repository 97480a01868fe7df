/*
 * Handles changed parents of predefined items when compatibility832 holds. It runs only when the
 * sets of predefined parents differ between versions. For each predefined id present in both
 * versions with a different parent, it nests a conditional over the expression built so far. The
 * conditional matches the row whose reference id equals the predefined id and whose current parent
 * equals the old parent, and it returns a reference to the new parent in the owner's entity.
 */
package com._1c.dmf.v8.converters.attributes.predefined;

import static com._1c.dmf.comparator.predicates.CommonPredicates.alwaysTrue;
import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.eq;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.hasItem;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.owner;
import static com._1c.dmf.model.expressions.Expressions.else_;
import static com._1c.dmf.model.expressions.Expressions.eq;
import static com._1c.dmf.model.expressions.Expressions.if_;
import static com._1c.dmf.model.expressions.Expressions.refIdToBinary;
import static com._1c.dmf.model.expressions.Expressions.refValue;
import static com._1c.dmf.model.expressions.Expressions.then;
import static com._1c.dmf.v8.converters.attributes.Constants.UUID_NULL;
import static com._1c.dmf.v8.converters.attributes.Correlations.fromSource;
import static com._1c.dmf.v8.converters.attributes.Correlations.rowSource;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.compatibility832;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.predefinedIdValue;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.predefinedParents;
import static com._1c.dmf.v8.converters.parameters.Parameters.ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.PARENT;
import static com._1c.dmf.v8.converters.parameters.Parameters.PREDEFINED_DATA;
import static com.google.common.base.Preconditions.checkNotNull;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.parameters.predefineddata.PredefinedData;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Изменили родителя для предопределенного - нужно заменить в колонке Parent в Ид ссылки на Ид предопределенного на Ид ссылки на Ид
 * предопределенного нового родителя.
 */
public class ChangedParentPredefined832 implements IAttributeConverter {

    /**
     * Needs PARENT on both sides and predefined data on owner and row source. compatibility832
     * must hold, and predefinedParents must differ from the source's, so that at least one parent
     * changed.
     */
    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        return and(
                has(PARENT),
                rowSource(hasItem(has(PARENT))),
                owner(has(PREDEFINED_DATA)),
                rowSource(has(PREDEFINED_DATA)),
                compatibility832(),

                // родители предопределенных отличаются от исходной версии
                not(eq(predefinedParents(), fromSource(predefinedParents())))
        );
    }

    /**
     * No extra checks: the convert condition already demands every parameter the expression reads.
     */
    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        return alwaysTrue();
    }

    /**
     * SECONDARY priority: the result builds on argument from earlier converters.
     */
    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.SECONDARY;
    }

    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context,
            @Nullable Expression argument, INewAttributeParameterHolder attr) {
        checkNotNull(argument, "argument must not be null");

        PredefinedData destPredefinedData = PREDEFINED_DATA.value(context, attr.getOwner());
        PredefinedData sourcePredefinedData = PREDEFINED_DATA.value(context, context.getRowSource());

        // In this mode the row's reference id is itself compared with predefined ids, unlike the
        // PREDEFINED_ID column used by ChangedParentPredefined.
        Expression sourceId = context.getRowSource().find(context, ID).getExpression();

        // The row source may lack a PARENT item; rows are then treated as having the UUID_NULL
        // parent.
        IRowSourceItem sourceParent = context.getRowSource().tryFind(context, PARENT);
        Expression sourceExpression = sourceParent != null
                ?
                refIdToBinary(sourceParent.getExpression())
                : predefinedIdValue(UUID_NULL);

        Expression result = argument;

        // формируем вложенные условия для каждого предопределенного с измененным родителем

        for (UUID id : destPredefinedData.getIds()) {
            // Ids new in this version have no old parent to match against, so they are skipped.
            if (sourcePredefinedData.getIds().contains(id)) {
                UUID newParent = destPredefinedData.getPredefinedParent(id);
                UUID oldParent = sourcePredefinedData.getPredefinedParent(id);

                // An unchanged parent adds no conditional; for example, if 3 of 10 shared ids
                // changed parents, the result has 3 nested ifs.
                boolean parentUpdated = !newParent.equals(oldParent);

                if (!parentUpdated) {
                    continue;
                }

                // Match on both the row id and the old parent, so that rows already re-parented by
                // other means keep their current value.
                result = if_(
                        Expressions.and(
                                eq(refIdToBinary(sourceId),
                                        predefinedIdValue(id)),
                                eq(sourceExpression, predefinedIdValue(oldParent))
                        ),
                        then(
                                refValue(attr.getOwner().getName(), newParent)
                        ),
                        else_(
                                result
                        )
                );
            }
        }

        // Outermost conditional belongs to the last changed id iterated; argument is the innermost
        // fallback.
        return result;
    }

}
