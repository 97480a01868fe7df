/*
 * Defines an attribute converter that fills a target row-version attribute with a freshly
 * generated row-version expression. It applies when the attribute carries the ROWVERSION
 * parameter. Its validator requires exactly one type on the attribute, and that type must be a row
 * version. It runs with absolute priority.
 */
package com._1c.dmf.v8.converters.attributes.rowversion;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.parameters.Parameters;

import javax.annotation.Nullable;

/**
 * Конвертер для версий строк.
 * <p>
 * Конвертирует версии строк, переданные в параметре {@link Parameters#ROWVERSION}, в версию строки на приемнике с
 * помощью выражения {@link Expressions#rowVersion()}. <br>
 * Является <b>абсолютным</b> конвертером.
 * </p>
 */
public class RowVersionConverter implements IAttributeConverter {

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        // Only the presence of the ROWVERSION parameter is checked, and source values play no
        // part.
        return CommonPredicates.has(Parameters.ROWVERSION);
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        // Both checks must pass, so a field that mixes row version with another type fails
        // validation.
        return CommonPredicates.and(CommonPredicates.types().isSingleType(),
                CommonPredicates.types().hasType(DataTypeKind.ROWVERSION));
    }

    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.ABSOLUTE;
    }

    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context, @Nullable Expression argument,
            INewAttributeParameterHolder attr) {
        // Both the argument and the attribute are ignored, so a null argument is accepted and old
        // values are not carried over.
        return Expressions.rowVersion();
    }
}
