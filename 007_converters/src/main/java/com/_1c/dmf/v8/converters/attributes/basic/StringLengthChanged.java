/*
 * Carries a single-string attribute across a change in its declared length, cutting the source
 * value when the new length is shorter. The convert condition fires when the marker is present, a
 * source is correlated and the length parameter differs between the new attribute and its source.
 * The validator requires a positive new length. Through checkType, it also requires each side to
 * be one string type whose length equals the length parameter; checkType runs on the new attribute
 * and, via Correlations.fromSource, on its source.
 */
package com._1c.dmf.v8.converters.attributes.basic;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.IRowSourceComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IColumnParametersHolder;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IParametersHolderWithOwner;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.comparator.predicates.NamedParameterPointer;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public class StringLengthChanged implements IAttributeConverter {

    private final NamedParameterPointer<?> markerParameter;
    /**
     * Reads a length from either the new attribute or its source item, so one pointer serves to
     * compare both sides.
     */
    private final IParameterPointer<? super IParametersHolderWithOwner<?>, ? super IRowSourceComparisonContext, Integer>
        lengthParameter;

    public StringLengthChanged(NamedParameterPointer<?> markerParameter,
            IParameterPointer<? super IParametersHolderWithOwner<?>, ? super IRowSourceComparisonContext, Integer>
                lengthParameter) {
        Preconditions.checkNotNull(markerParameter, "markerParameter must not be null");
        Preconditions.checkNotNull(lengthParameter, "lengthParameter must not be null");
        this.markerParameter = markerParameter;
        this.lengthParameter = lengthParameter;
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        return CommonPredicates.and(
            CommonPredicates.has(markerParameter),
            Correlations.presentInSource(),
            CommonPredicates.not(
                CommonPredicates.eq(
                    lengthParameter,
                    Correlations.fromSource(lengthParameter)
                )
            )
        );
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {

        // The gt against 0 rejects a zero or negative new length before any conversion is
        // attempted.
        return CommonPredicates.and(
            CommonPredicates.gt(
                lengthParameter,
                CommonPredicates.value(0)
            ),
            checkType(),
            Correlations.fromSource(
                CommonPredicates.and(
                    CommonPredicates.has(markerParameter),
                    checkType()
                )
            )
        );
    }

    /**
     * Ties the declared STRING length to lengthParameter, so the values compared in the convert
     * condition match the real column lengths.
     */
    private IPredicate<? super IColumnParametersHolder<?>, ? super IRowSourceComparisonContext>
            checkType() {
        return CommonPredicates.and(
            CommonPredicates.types().isSingleType(),
            CommonPredicates.types().hasType(DataTypeKind.STRING),
            CommonPredicates.eq(
                CommonPredicates.types().getType(DataTypeKind.STRING).length(),
                lengthParameter
            )
        );
    }

    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.ABSOLUTE;
    }

    /**
     * Evaluates the length on both sides. With new length 10 and old 25 it returns substring(0,
     * 10, source); with new 40 and old 25 it returns the source expression unchanged, since
     * widening needs no cut. Equal lengths also return the source as is.
     */
    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context, @Nullable Expression argument,
            INewAttributeParameterHolder attr) {
        IRowSourceItem fromSource = Correlations.fromSource(context, attr);
        int length = lengthParameter.value(context, attr);
        int oldLength = lengthParameter.value(context, fromSource);

        return length < oldLength
            ? Expressions.substring(0, length, fromSource.getExpression())
            : fromSource.getExpression();
    }

}
