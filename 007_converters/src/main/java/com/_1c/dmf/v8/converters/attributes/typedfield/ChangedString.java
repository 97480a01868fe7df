/*
 * Converts string fields whose length or fixed/varying flag differs between source and target,
 * refitting old values to the target's string settings. It plugs into ChangedTypes, which selects
 * source values of string kind and handles nulls. Values of other kinds keep the incoming
 * argument.
 */
package com._1c.dmf.v8.converters.attributes.typedfield;

import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com._1c.dmf.v8.converters.parameters.typedfield.TypedFieldPredicates;

/**
 * Конвертер для изменения поля строкового типа.
 * <p>
 * Конвертирует {@link DataTypeKind#STRING} в {@link DataTypeKind#STRING} с помощью
 * {@link Expressions#adjustString(int, boolean, Expression)}.
 * </p>
 */
public class ChangedString extends ChangedTypes {

    public ChangedString() {
        // Conversion is triggered by any change in either property, whether the length grows or
        // shrinks. The target must still be a string field.
        super(TypedFieldPredicates.isString(), CommonPredicates.and(
                TypedFieldPredicates.isString(),
                CommonPredicates.or(
                        Correlations.changed(TypedFieldPredicates.stringVarying()),
                        Correlations.changed(TypedFieldPredicates.stringLength())
                )
        ));
    }

    @Override
    protected Expression getConvertExpressionForChangedTypeKind(
            Expression reducedOldValue, DbFieldDomain newDomain,
            IAttributeComparisonContext context, IAttributeParameterHolder attr) {
        // Both the length and the varying flag come from the target domain, so the result follows
        // the new column definition.
        return Expressions.adjustString(newDomain.getStringLength(), newDomain.getStringVarying(), reducedOldValue);
    }
}
