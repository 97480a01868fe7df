/*
 * Shrinks a text code to a shorter code length by adjusting an incoming expression. It matches
 * attributes with CODE whose code type is TEXT on the owner and the same on the row source, and
 * whose owner CODE_LENGTH is less than the row source's, for example 4 against 10. The validator
 * accepts everything and the priority is SECONDARY. The conversion works on the argument passed in
 * rather than on a source lookup.
 */
package com._1c.dmf.v8.converters.attributes.code;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.code.CodeType;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public class TextCodeLengthDecreased implements IAttributeConverter {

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
                    CommonPredicates.value(CodeType.TEXT)
                ),
                CommonPredicates.lt(
                    CommonPredicates.owner(Parameters.CODE_LENGTH),
                    Correlations.rowSource(Parameters.CODE_LENGTH)
                )
            )
        );
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        return CommonPredicates.alwaysTrue();
    }

    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.SECONDARY;
    }

    /**
     * Throws NullPointerException without an argument. The varying flag comes from the attribute's
     * STRING type, so getType(DataTypeKind.STRING) must exist on the new attribute; adjustString
     * then fits the argument to the owner's CODE_LENGTH.
     */
    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context, @Nullable Expression argument,
            INewAttributeParameterHolder attr) {
        Preconditions.checkNotNull(argument, "argument must not be null");
        return Expressions.adjustString(
            CommonPredicates.owner(Parameters.CODE_LENGTH).value(context, attr),
            attr.getTypes().getType(DataTypeKind.STRING).isVarying(),
            argument
        );
    }

}
