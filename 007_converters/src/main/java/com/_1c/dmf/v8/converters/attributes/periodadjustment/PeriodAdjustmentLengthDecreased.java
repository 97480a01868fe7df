/*
 * Converts a numeric attribute when its owner's period-adjustment length has shrunk relative to
 * the row source's. The condition compares the two lengths. The validator requires the row source
 * to carry a period-adjustment item. The expression passes the new length to
 * Expressions.adjustNumeric together with the attribute's source column.
 */
package com._1c.dmf.v8.converters.attributes.periodadjustment;

import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.lt;
import static com._1c.dmf.comparator.predicates.CommonPredicates.owner;
import static com._1c.dmf.v8.converters.attributes.Correlations.fromSource;
import static com._1c.dmf.v8.converters.attributes.Correlations.rowSource;
import static com._1c.dmf.v8.converters.parameters.Parameters.PERIOD_ADJUSTMENT_LENGTH;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.parameters.Parameters;

import javax.annotation.Nullable;

/**
 * Приводит значение к уменьшившейся длине корректировки периода.
 */
public class PeriodAdjustmentLengthDecreased implements IAttributeConverter {

    /**
     * Fires only when the attribute has PERIOD_ADJUSTMENT and the owner's length is strictly less
     * than the row source's; for example, 5 against 7 matches, but 7 against 7 does not.
     */
    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        return CommonPredicates.and(
                has(Parameters.PERIOD_ADJUSTMENT),
                lt(
                        owner(PERIOD_ADJUSTMENT_LENGTH),
                        rowSource(PERIOD_ADJUSTMENT_LENGTH)
                )
        );
    }

    /**
     * Requires at least one row-source item carrying PERIOD_ADJUSTMENT, so that fromSource in
     * getConvertExpression has a column to read.
     */
    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        return rowSource(
                CommonPredicates.hasItem(
                        has(Parameters.PERIOD_ADJUSTMENT)
                )
        );
    }

    /**
     * ABSOLUTE priority; argument is ignored, so the result does not build on other converters'
     * output.
     */
    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.ABSOLUTE;
    }

    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context, @Nullable Expression argument,
            INewAttributeParameterHolder attr) {

        // The first argument is the owner's new, smaller length. The last is the attribute's
        // column in the row source, so every row's stored value is passed through the adjustment.
        return Expressions.adjustNumeric(
                owner(PERIOD_ADJUSTMENT_LENGTH).value(context, attr),
                0,
                true,
                fromSource(context, attr).getExpression()
        );
    }
}
