package com._1c.dmf.v8.converters.attributes.typedfield;

import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com._1c.dmf.v8.converters.parameters.typedfield.TypedFieldPredicates;

/**
 * Конвертер для удаления числового типа, если числовой тип в исходной базе становится строковым.
 * <p>
 * Конвертирует {@link DataTypeKind#NUMERIC} в {@link DataTypeKind#STRING} с помощью
 * {@link Expressions#adjustString(int, boolean, Expression)} и
 * {@link Expressions#numericToString(com._1c.dmf.model.expressions.Expression)}.<br>
 * Является <b>вторичным</b> конвертером.
 * </p>
 */
public class DroppedNumericToString extends ChangedTypes {

    public DroppedNumericToString() {
        // Any target that dropped numeric and has string matches, even if it also has bool.
        // DroppedNumericToBool excludes such targets.
        super(TypedFieldPredicates.isNumeric(), CommonPredicates.and(
                CommonPredicates.not(TypedFieldPredicates.isNumeric()),
                TypedFieldPredicates.isString()
        ));
    }

    @Override
    protected Expression getConvertExpressionForChangedTypeKind(
            Expression reducedOldValue, DbFieldDomain newDomain,
            IAttributeComparisonContext context, IAttributeParameterHolder attr) {
        // The text form of the number is fitted to the target string length and varying flag.
        return Expressions.adjustString(newDomain.getStringLength(), newDomain.getStringVarying(),
                Expressions.numericToString(reducedOldValue));
    }
}
