/*
 * Shrinks a numerical code to a shorter code length by adjusting an incoming expression. The
 * convert condition requires CODE, a code type that is the same on both sides and NUMERICAL on the
 * owner, and an owner CODE_LENGTH below the row source's. For example, owner length 5 against
 * source length 8 matches, but 8 against 8 does not. Unlike the ABSOLUTE converters, it works on
 * the argument passed in rather than reading the source itself.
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

public class NumericalCodeLengthDecreased implements IAttributeConverter {

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        return CommonPredicates.and(
            CommonPredicates.has(Parameters.CODE),
            CommonPredicates.and(
                CommonPredicates.eq(
                    CommonPredicates.owner(Parameters.CODE_TYPE),
                    Correlations.rowSource(Parameters.CODE_TYPE)
                ),
                CommonPredicates.eq(
                    CommonPredicates.owner(Parameters.CODE_TYPE),
                    CommonPredicates.value(CodeType.NUMERICAL)
                ),
                CommonPredicates.lt(
                    CommonPredicates.owner(Parameters.CODE_LENGTH),
                    Correlations.rowSource(Parameters.CODE_LENGTH)
                )
            )
        );
    }

    /**
     * Accepts all attributes, because the convert condition already fixes the code type and the
     * lengths.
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
     * Fails with NullPointerException when no argument is given. Otherwise it adjusts the argument
     * to the owner's CODE_LENGTH, passing 0 as the second adjustNumeric argument; this matches the
     * zero precision that CodeConverter checks for numeric codes.
     */
    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context, @Nullable Expression argument,
            INewAttributeParameterHolder attr) {
        Preconditions.checkNotNull(argument, "argument must not be null");
        return Expressions.adjustNumeric(
            CommonPredicates.owner(Parameters.CODE_LENGTH).value(context, attr),
            0,
            false,
            argument
        );
    }

}
