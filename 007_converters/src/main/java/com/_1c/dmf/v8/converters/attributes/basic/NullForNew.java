/*
 * Gives attributes without a correlated source a null value typed with the attribute's own types.
 * The convert condition needs the marker parameter and no source correlation. The validator
 * accepts everything: the null value is built from attr.getTypes(), so it is not checked against
 * the types of any other value.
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
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;

import javax.annotation.Nullable;

public class NullForNew implements IAttributeConverter {
    /**
     * Marker parameter that the convert condition requires on the new attribute.
     */
    private final NamedParameterPointer<Object> markerParameter;

    public NullForNew(NamedParameterPointer<Object> markerParameter) {
        this.markerParameter = markerParameter;
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        return CommonPredicates.and(
            CommonPredicates.has(markerParameter),
            CommonPredicates.not(Correlations.presentInSource())
        );
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        return CommonPredicates.alwaysTrue();
    }

    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.ABSOLUTE;
    }

    /**
     * Ignores context and argument; only the attribute's types shape the null expression.
     */
    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context, @Nullable Expression argument,
        INewAttributeParameterHolder attr) {
        return Expressions.nullValue(attr.getTypes());
    }
}
