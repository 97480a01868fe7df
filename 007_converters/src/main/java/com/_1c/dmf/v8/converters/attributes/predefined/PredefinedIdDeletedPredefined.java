/*
 * Clears PREDEFINED_ID for predefined items that exist in the source but are missing from the
 * target, replacing it with the marker for no predefined item. Its condition has the same shape as
 * MarkedDeletedPredefined's but looks for PREDEFINED_ID, and it also builds one conditional per
 * deleted id.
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
 * Конвертер значения атрибута {@link Parameters#PREDEFINED_ID} для предопределенных,
 * которые существуют в источнике,
 * но нет в приемнике
 */

public class PredefinedIdDeletedPredefined implements IAttributeConverter {

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        // The converter applies only with updates allowed and at least one deleted predefined id.
        return CommonPredicates.and(
                CommonPredicates.has(Parameters.PREDEFINED_ID),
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
        // It uses POST priority, like MarkedDeletedPredefined, which handles the MARKED and
        // IS_METADATA attributes of the same deleted items.
        return ConverterPriority.POST;
    }

    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context,
            @Nullable Expression argument, INewAttributeParameterHolder attribute) {
        // argument becomes the innermost else, so null is rejected right away.
        argument = Preconditions.checkNotNull(argument, "argument must not be null");
        Expression result = argument;
        for (UUID predefinedId : PredefinedUtils.deletedPredefined().value(context, attribute)) {
            // With deleted ids A and B, a row whose source id is A or B gets notPredefinedId. Any
            // other row keeps argument.
            result = Expressions.if_(Expressions.eq(PredefinedUtils.predefinedIdFromSource(context),
                                 PredefinedUtils.predefinedIdValue(predefinedId)),
                    Expressions.then(PredefinedUtils.notPredefinedId()),
                    Expressions.else_(result)
                    );
        }

        // This is the nested conditional, or argument itself if the deleted set turned out empty.
        return result;
    }
}
