/*
 * Produces the code attribute of a new row: the correlated source code expression when there is
 * one, otherwise a zero or empty default chosen by the row source's code type. Any attribute with
 * the CODE parameter meets the convert condition. The validator requires CODE_TYPE on both the
 * owner and the row source, a type that fits that code type, and CODE on the source when a source
 * is correlated. checkType and defaultCode both branch on CodeType, reading it from the owner and
 * from the row source respectively.
 */
package com._1c.dmf.v8.converters.attributes.code;

import com._1c.dmf.common.UnexpectedEnumValueException;
import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IColumnParametersHolder;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.code.CodeType;

import java.math.BigDecimal;

import javax.annotation.Nullable;

public class CodeConverter implements IAttributeConverter {

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        return CommonPredicates.has(Parameters.CODE);
    }

    /**
     * The CODE requirement on the source is conditioned on presentInSource, because looking up the
     * source needs a correlation.
     */
    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        return CommonPredicates.and(
            CommonPredicates.owner(CommonPredicates.has(Parameters.CODE_TYPE)),
            Correlations.rowSource(CommonPredicates.has(Parameters.CODE_TYPE)),
            checkType(),
            CommonPredicates.if_(
                Correlations.presentInSource(),
                CommonPredicates.then(Correlations.fromSource(CommonPredicates.has(Parameters.CODE)))
            )
        );
    }

    /**
     * Demands exactly one type. For a NUMERICAL owner code it must be numeric with precision 0 and
     * length equal to CODE_LENGTH, for example length 9 for a nine-digit code. Otherwise the owner
     * code type must be TEXT and the type a string of CODE_LENGTH characters, so any other
     * CodeType fails validation.
     */
    private IPredicate<IColumnParametersHolder<?>, IComparisonContext> checkType() {
        return (CommonPredicates.and(
            CommonPredicates.types().isSingleType(),
            CommonPredicates.if_(
                CommonPredicates.eq(
                    CommonPredicates.owner(Parameters.CODE_TYPE),
                    CommonPredicates.value(CodeType.NUMERICAL)
                ),
                CommonPredicates.then(
                    CommonPredicates.and(
                        CommonPredicates.types().hasType(DataTypeKind.NUMERIC),
                        CommonPredicates.eq(
                            CommonPredicates.types().getType(DataTypeKind.NUMERIC).precision(),
                            CommonPredicates.value(0)
                        ),
                        CommonPredicates.eq(
                            CommonPredicates.types().getType(DataTypeKind.NUMERIC).length(),
                            CommonPredicates.owner(Parameters.CODE_LENGTH)
                        )
                    )
                ),
                CommonPredicates.else_(
                    CommonPredicates.and(
                        CommonPredicates.eq(
                            CommonPredicates.owner(Parameters.CODE_TYPE),
                            CommonPredicates.value(CodeType.TEXT)
                        ),
                        CommonPredicates.types().hasType(DataTypeKind.STRING),
                        CommonPredicates.eq(
                            CommonPredicates.types().getType(DataTypeKind.STRING).length(),
                            CommonPredicates.owner(Parameters.CODE_LENGTH)
                        )
                    )
                )
            )
        ));
    }

    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.ABSOLUTE;
    }

    /**
     * Using fromSourceOrNull lets an attribute without a correlated source fall back to a default
     * instead of failing.
     */
    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context, @Nullable Expression argument,
            INewAttributeParameterHolder attr) {
        IRowSourceItem fromSource = Correlations.fromSourceOrNull(context, attr);
        return fromSource != null
            ? fromSource.getExpression()
            : defaultCode(Correlations.rowSource(Parameters.CODE_TYPE).value(context, attr));
    }

    /**
     * Throws UnexpectedEnumValueException for any CodeType other than NUMERICAL and TEXT;
     * NUMERICAL yields numeric zero and TEXT an empty string value.
     */
    private Expression defaultCode(CodeType codeType) {
        switch (codeType) {
            case NUMERICAL:
                return Expressions.numericValue(BigDecimal.ZERO);
            case TEXT:
                return Expressions.stringValue("");
            default:
                throw new UnexpectedEnumValueException(codeType);
        }
    }

}
