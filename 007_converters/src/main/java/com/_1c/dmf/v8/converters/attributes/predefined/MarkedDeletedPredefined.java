/*
 * Handles predefined items that exist in the source but are missing from the target: it turns
 * their MARKED value to true or their IS_METADATA value to false. The condition requires one of
 * these two attributes, predefined updates to be allowed and a non-empty deleted set.
 * getConvertExpression walks that same deleted set and builds a chain of conditionals keyed on the
 * source row's predefined id, with argument at the bottom.
 */
package com._1c.dmf.v8.converters.attributes.predefined;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.base.Preconditions;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Конвертер значения атрибута {@link Parameters#MARKED} или {@link Parameters#IS_METADATA} для предопределенных,
 * которые существуют в источнике, но нет в приемнике.
 */

public class MarkedDeletedPredefined implements IAttributeConverter {

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        return CommonPredicates.and(
                CommonPredicates.or(CommonPredicates.has(Parameters.MARKED),
                    CommonPredicates.has(Parameters.IS_METADATA)),
                PredefinedUtils.updatePredefinedAllowed(),
                CommonPredicates.not(CommonPredicates.isEmpty(PredefinedUtils.deletedPredefined()))
        );
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        return CommonPredicates.alwaysTrue();
    }

    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.POST;
    }

    /**
     * Builds an expression over the source row's predefined id and leaves every row outside the
     * deleted set unchanged.
     */
    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context,
            @Nullable Expression argument, INewAttributeParameterHolder attribute) {
        // argument is the innermost else branch, so it must be present.
        argument = Preconditions.checkNotNull(argument, "argument must not be null");

        Expression result = argument;
        // MARKED becomes true, IS_METADATA becomes false
        Expression isMarked  = Expressions.boolValue(CommonPredicates.has(Parameters.MARKED).match(context, attribute));
        for (UUID predefinedId : PredefinedUtils.deletedPredefined().value(context, attribute)) {
            // Each pass wraps the previous result. For deleted ids A then B the result is if(id=B,
            // v, if(id=A, v, argument)). Every branch yields the same v, so the order of ids does
            // not change the outcome.
            result = Expressions.if_(Expressions.eq(PredefinedUtils.predefinedIdFromSource(context),
                                 PredefinedUtils.predefinedIdValue(predefinedId)),
                    Expressions.then(isMarked),
                    Expressions.else_(result)
                    );
        }

        // If the deleted set is empty at this point, the loop adds nothing and argument is
        // returned as it was.
        return result;
    }

}
