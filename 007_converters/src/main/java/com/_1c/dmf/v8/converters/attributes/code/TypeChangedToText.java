/*
 * Converts a code whose type changed to TEXT by turning the incoming numeric expression into a
 * zero-padded string. It matches attributes with CODE whose owner code type is TEXT and differs
 * from the row source's code type. The validator accepts all attributes and the priority is
 * SECONDARY.
 */
package com._1c.dmf.v8.converters.attributes.code;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.code.CodeType;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public class TypeChangedToText implements IAttributeConverter {

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        return CommonPredicates.and(
            CommonPredicates.has(Parameters.CODE),
            CommonPredicates.not(
                CommonPredicates.eq(
                    CommonPredicates.owner(Parameters.CODE_TYPE),
                    Correlations.rowSource(Parameters.CODE_TYPE)
                )
            ),
            CommonPredicates.eq(
                CommonPredicates.owner(Parameters.CODE_TYPE),
                CommonPredicates.value(CodeType.TEXT)
            )
        );
    }

    /**
     * Accepts all attributes, leaving selection to the convert condition.
     */
    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        return CommonPredicates.alwaysTrue();
    }

    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.SECONDARY;
    }

    /**
     * Formats the argument with numericToStringWithIgnoreFormatOptions, then pads it at the start
     * with '0' up to the owner's CODE_LENGTH, so 42 with length 5 becomes 00042. A null argument
     * throws NullPointerException.
     */
    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context, @Nullable Expression argument,
            INewAttributeParameterHolder attr) {
        Preconditions.checkNotNull(argument, "argument must not be null");
        return Expressions.padStart(
            Expressions.numericToStringWithIgnoreFormatOptions(argument),
            CommonPredicates.owner(Parameters.CODE_LENGTH).value(context, attr),
            '0'
        );
    }

}
