/*
 * Converts a code whose type changed to NUMERICAL by parsing the incoming expression as a number.
 * The convert condition needs CODE, an owner code type different from the row source's, and an
 * owner code type of NUMERICAL. The result parses the argument and adjusts it to the owner's
 * CODE_LENGTH with precision 0, falling back to a numeric zero when that yields no value.
 */
package com._1c.dmf.v8.converters.attributes.code;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.code.CodeType;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;

import javax.annotation.Nullable;

public class TypeChangedToNumerical implements IAttributeConverter {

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
                CommonPredicates.value(CodeType.NUMERICAL)
            )
        );
    }

    /**
     * Adds no extra checks, because the convert condition already pins the new code type.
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
     * Builds coalesce(adjusted parse, zero). With CODE_LENGTH 6, an argument that parses gives an
     * adjusted numeric value, and one that does not falls back to zero extended to numeric(6). A
     * null argument throws NullPointerException before any expression is built.
     */
    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context, @Nullable Expression argument,
            INewAttributeParameterHolder attr) {
        Preconditions.checkNotNull(argument, "argument must not be null");
        int codeLength = CommonPredicates.owner(Parameters.CODE_LENGTH).value(context, attr);
        Expression tryParse = Expressions.tryParseNumeric(argument, 0);
        return Expressions.coalesce(
            Expressions.adjustNumeric(
                codeLength,
                0,
                false,
                tryParse
            ),
            Expressions.extendToTypes(
                Expressions.numericValue(BigDecimal.ZERO),
                DataTypeList.typeList(DataType.numeric(codeLength))
            )
        );
    }

}
