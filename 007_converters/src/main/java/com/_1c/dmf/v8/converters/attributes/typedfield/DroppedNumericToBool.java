package com._1c.dmf.v8.converters.attributes.typedfield;

import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com._1c.dmf.v8.converters.parameters.typedfield.TypedFieldPredicates;

/**
 * Конвертер для удаления числового типа, если числовой тип в исходной базе становится логическим.
 * <p>
 * Конвертирует {@link DataTypeKind#NUMERIC} в {@link DataTypeKind#BOOL} с помощью
 * {@link Expressions#numericToBool(com._1c.dmf.model.expressions.Expression)}.<br>
 * <b>Примечание:</b> изменившиеся типы обрабатываются лишь в том случае, если новое поле <b>не</b>
 * содержит строкового типа.<br>
 * Является <b>вторичным</b> конвертером.
 * </p>
 */
public class DroppedNumericToBool extends ChangedTypes {

    public DroppedNumericToBool() {
        // Targets that also have string are excluded, and those match DroppedNumericToString, so
        // the two never both match.
        super(TypedFieldPredicates.isNumeric(), CommonPredicates.and(
                CommonPredicates.not(TypedFieldPredicates.isNumeric()),
                CommonPredicates.not(TypedFieldPredicates.isString()),
                TypedFieldPredicates.isBool()
        ));
    }

    @Override
    protected Expression getConvertExpressionForChangedTypeKind(
            Expression reducedOldValue, DbFieldDomain newDomain,
            IAttributeComparisonContext context, IAttributeParameterHolder attr) {
        // reducedOldValue holds only numeric values here, because the base class checks the
        // numeric kind before converting.
        return Expressions.numericToBool(reducedOldValue);
    }
}
