/*
 * Fills a sub-account field by selecting exactly one row-source item through a marker pointer
 * supplied to the constructor, so the same class serves whichever marker it is built with. The
 * marker both decides applicability, since only attributes carrying it are converted, and supplies
 * the integer index compared between attribute and item. The validator accepts every attribute.
 */
package com._1c.dmf.v8.converters.attributes.extdimensions;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.NamedParameterPointer;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com.google.common.collect.Iterators;

import javax.annotation.Nullable;

import static com._1c.dmf.comparator.predicates.CommonPredicates.has;

/**
 * Преобразователь полей субконто.
 * Берёт выражение единственного элемента источника с тем же номером субконто
 * и, если задан маркер соответствия, с этим маркером.
 */
public class ExtDimensionInActionConverter implements IAttributeConverter {

    /**
     * Reads the sub-account index from either an attribute or a row-source item, and also serves
     * as the presence test in the item filters.
     */
    private final NamedParameterPointer<Integer> extDimensionMarker;

    public ExtDimensionInActionConverter(NamedParameterPointer<Integer> extDimensionMarker) {
        this.extDimensionMarker = extDimensionMarker;
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        return has(extDimensionMarker);
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        return CommonPredicates.alwaysTrue();
    }

    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.ABSOLUTE;
    }

    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context,
                                           @Nullable Expression currentAttribute,
                                           INewAttributeParameterHolder attr) {
        int extDimIndex = extDimensionMarker.value(context, attr);
        NamedParameterPointer<Object> correspondenceMarker = Correlations.correspondenceMarker(context, attr);
        // Items without the marker are dropped before value is read on them. With attribute index
        // 2 and items at 1, 2 and 3, only the item at 2 remains, and a non-null correspondence
        // marker further keeps only items where that marker is present. Iterators.getOnlyElement
        // throws if zero or several items survive.
        return Iterators.getOnlyElement(context.getRowSource().getItems()
            .filter(item -> extDimensionMarker.isPresent(context, item))
            .filter(item -> extDimIndex == extDimensionMarker.value(context, item))
            .filter(item -> correspondenceMarker == null || correspondenceMarker.isPresent(context, item))
            .iterator()
        ).getExpression();
    }
}
