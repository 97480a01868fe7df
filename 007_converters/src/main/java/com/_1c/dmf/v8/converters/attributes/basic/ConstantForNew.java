/*
 * Fills attributes that have no correlated source with one fixed expression given at construction.
 * The convert condition requires the marker parameter and the absence of a source correlation. The
 * validator checks that the attribute's types accept the constant's types, and
 * getConvertExpression hands back that constant.
 */
package com._1c.dmf.v8.converters.attributes.basic;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.NamedParameterPointer;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public class ConstantForNew implements IAttributeConverter {
    /**
     * Marker parameter that opts an attribute into receiving the constant.
     */
    private final NamedParameterPointer<Object> markerParameter;
    /**
     * Constant returned for every matched attribute; its types drive the validator.
     */
    private final Expression newValue;

    public ConstantForNew(NamedParameterPointer<Object> markerParameter,
            Expression newValue) {
        Preconditions.checkNotNull(markerParameter, "markerParameter must not be null");
        Preconditions.checkNotNull(newValue, "newValue must not be null");
        this.markerParameter = markerParameter;
        this.newValue = newValue;
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        return CommonPredicates.and(
            CommonPredicates.has(markerParameter),
            CommonPredicates.not(Correlations.presentInSource())
        );
    }

    /**
     * Compares against newValue.getTypes(), read when the predicate is built, so a string constant
     * validates only for attributes whose types accept a string.
     */
    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        return CommonPredicates.types().isAssignableFrom(CommonPredicates.value(newValue.getTypes()));
    }

    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.ABSOLUTE;
    }

    /**
     * Returns the same Expression instance for each attribute and call; context, argument and attr
     * are not used.
     */
    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context, @Nullable Expression argument,
            INewAttributeParameterHolder attr) {
        return newValue;
    }
}
