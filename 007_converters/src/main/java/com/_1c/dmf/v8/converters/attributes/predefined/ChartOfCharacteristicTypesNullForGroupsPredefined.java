/*
 * Gives folder rows a typed null for the chart-of-characteristic-types type attribute and leaves
 * the value of every other row as it was. getConvertCondition limits the converter to attributes
 * that are present in the source, with predefined updates allowed and an owner that carries
 * IS_NOT_FOLDER. It also requires one of two triggers: compatibility changed to 8.3.2, or an owner
 * item that is present in the source and has a non-empty set of changed predefined items.
 * getConvertExpression then wraps the incoming value in a conditional on the row's IS_NOT_FOLDER
 * expression.
 */
package com._1c.dmf.v8.converters.attributes.predefined;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;

import javax.annotation.Nullable;

/**
 * Конвертер значения атрибута {@link Parameters#CHART_OF_CHARACTERISTIC_TYPES_TYPE} для предопределенных
 * при изменении режима совместимости на 8.3.2 или при изменении предопределенных.
 * Должен выставлять тип только для не папки, а для папки null
 */

public class ChartOfCharacteristicTypesNullForGroupsPredefined implements IAttributeConverter {


    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        // The outer and requires all three parts to hold, while the inner or accepts either
        // trigger, so a compatibility switch alone is enough even when no predefined item changed.
        return CommonPredicates.and(
                Correlations.presentInSource(),
                CommonPredicates.has(Parameters.CHART_OF_CHARACTERISTIC_TYPES_TYPE),
                CommonPredicates.and(PredefinedUtils.updatePredefinedAllowed(),
                    CommonPredicates.owner(CommonPredicates.hasItem(CommonPredicates.has(Parameters.IS_NOT_FOLDER))),
                    CommonPredicates.or(PredefinedUtils.compatibilityChangedTo832(),
                       CommonPredicates.owner(CommonPredicates.hasItem(CommonPredicates.and(Correlations.presentInSource(),
                               CommonPredicates.not(CommonPredicates.isEmpty(PredefinedUtils.changedPredefined()))))))
                )
        );
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        // No extra validation is done; everything is decided by the convert condition.
        return CommonPredicates.alwaysTrue();
    }

    @Override
    public ConverterPriority getPriority() {
        // It uses the POST priority, the same as MarkedDeletedPredefined and
        // PredefinedIdDeletedPredefined.
        return ConverterPriority.POST;
    }

    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context,
            @Nullable Expression argument, INewAttributeParameterHolder attribute) {
        // The choice is made per row. For a folder row, where IS_NOT_FOLDER is false, the result
        // is a null of the attribute's own types. For any row where it is not false, such as true,
        // the row keeps argument.
        return Expressions.if_(Expressions.isFalse(context.getRowSource()
                        .find(context, Parameters.IS_NOT_FOLDER).getExpression()),
                Expressions.then(Expressions.nullValue(attribute.getTypes())),
                Expressions.else_(argument));
    }

}
