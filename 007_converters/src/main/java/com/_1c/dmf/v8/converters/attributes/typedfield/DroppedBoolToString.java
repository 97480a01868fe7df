package com._1c.dmf.v8.converters.attributes.typedfield;

import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com._1c.dmf.v8.converters.parameters.typedfield.TypedFieldPredicates;

/**
 * Конвертер для удаления логического типа, если логический тип в исходной базе становится строковым.
 * <p>
 * Конвертирует {@link DataTypeKind#BOOL} в {@link DataTypeKind#STRING} с помощью
 * {@link Expressions#adjustString(int, boolean, Expression)} и
 * {@link Expressions#boolToString(com._1c.dmf.model.expressions.Expression)}.<br>
 * Является <b>вторичным</b> конвертером.
 * </p>
 */
public class DroppedBoolToString extends ChangedTypes {

    public DroppedBoolToString() {
        // Any target that dropped bool and has string matches, even if it also has numeric.
        // DroppedBoolToNumeric excludes such targets.
        super(TypedFieldPredicates.isBool(), CommonPredicates.and(
                CommonPredicates.not(TypedFieldPredicates.isBool()),
                TypedFieldPredicates.isString()
        ));
    }

    @Override
    protected Expression getConvertExpressionForChangedTypeKind(
            Expression reducedOldValue, DbFieldDomain newDomain,
            IAttributeComparisonContext context, IAttributeParameterHolder attr) {
        // The text form of the bool is fitted to the target string length and varying flag.
        return Expressions.adjustString(newDomain.getStringLength(), newDomain.getStringVarying(),
                Expressions.boolToString(reducedOldValue));
    }
}
