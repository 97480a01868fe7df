/*
 * Keeps a new attribute's value by reading the correlated source attribute's expression unchanged.
 * getConvertCondition selects attributes that carry the marker parameter, have a correlated source
 * and pass the extra predicate. getValidator then requires the source to carry the marker too, and
 * the new types to either accept the source types or be one reference type. getConvertExpression
 * relies on a correlated source existing, which both predicates check first.
 */
package com._1c.dmf.v8.converters.attributes.basic;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.NamedParameterPointer;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public class AsIsConverter implements IAttributeConverter {
    /**
     * Parameter whose presence marks an attribute for this converter; the convert condition checks
     * it on the new attribute and the validator checks it on the source.
     */
    private final NamedParameterPointer<?> markerParameter;
    /**
     * Extra predicate that only the convert condition uses; the validator does not consult it.
     */
    private final IPredicate<? super IAttributeParameterHolder, ? super IAttributeComparisonContext>
        additionalCondition;

    public AsIsConverter(NamedParameterPointer<?> markerParameter,
            IPredicate<? super IAttributeParameterHolder, ? super IAttributeComparisonContext> additionalCondition) {
        Preconditions.checkNotNull(markerParameter, "markerParameter must not be null");
        Preconditions.checkNotNull(additionalCondition, "additionalCondition must not be null");
        this.markerParameter = markerParameter;
        this.additionalCondition = additionalCondition;
    }

    /**
     * Uses an always-true extra predicate, so only the marker and the source correlation decide
     * whether the converter applies.
     */
    public AsIsConverter(NamedParameterPointer<?> markerParameter) {
        this(markerParameter, CommonPredicates.<IAttributeParameterHolder, IAttributeComparisonContext>alwaysTrue());
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        return CommonPredicates.and(
            CommonPredicates.has(markerParameter),
            Correlations.presentInSource(),
            additionalCondition
        );
    }

    /**
     * A single reference type is accepted even when it is not assignable from the source types, so
     * a source whose types differ can still validate against one REF type.
     */
    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        return CommonPredicates.and(
            Correlations.presentInSource(),
            Correlations.fromSource(CommonPredicates.has(markerParameter)),
            CommonPredicates.or(
                // new types accept the source types
                CommonPredicates.types().isAssignableFrom(
                    Correlations.fromSource(CommonPredicates.types())
                ),
                // or it could be an arbitrary reference type
                CommonPredicates.and(
                    CommonPredicates.types().isSingleType(),
                    CommonPredicates.types().hasType(DataTypeKind.REF)
                )
            )
        );
    }

    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.ABSOLUTE;
    }

    /**
     * Ignores argument and returns the source item's expression as is; the lookup depends on
     * presentInSource having held for this attribute.
     */
    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context, @Nullable Expression argument,
            INewAttributeParameterHolder attr) {
        return Correlations.fromSource(context, attr).getExpression();
    }
}
