package com._1c.dmf.v8.converters.attributes.typedfield;

import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com._1c.dmf.v8.converters.parameters.typedfield.TypedFieldPredicates;

/**
 * Конвертер для удаления логического типа, если логический тип в исходной базе становится числовым.
 * <p>
 * Конвертирует {@link DataTypeKind#BOOL} в {@link DataTypeKind#NUMERIC} с помощью
 * {@link Expressions#adjustNumeric(int, int, boolean, Expression)}.<br>
 * <b>Примечание:</b> изменившиеся типы обрабатываются лишь в том случае, если новое поле <b>не</b>
 * содержит строкового типа.<br>
 * Является <b>вторичным</b> конвертером.
 * </p>
 */
public class DroppedBoolToNumeric extends ChangedTypes {

    public DroppedBoolToNumeric() {
        // The source had bool, and the target dropped bool and has numeric. Targets that also have
        // string are excluded, and those match DroppedBoolToString, so the two never both match.
        super(TypedFieldPredicates.isBool(), CommonPredicates.and(
                CommonPredicates.not(TypedFieldPredicates.isBool()),
                CommonPredicates.not(TypedFieldPredicates.isString()),
                TypedFieldPredicates.isNumeric()
        ));
    }

    @Override
    protected Expression getConvertExpressionForChangedTypeKind(
            Expression reducedOldValue, DbFieldDomain newDomain,
            IAttributeComparisonContext context, IAttributeParameterHolder attr) {
        // The bool is converted to a number first, then fitted to the target length, precision and
        // sign rule.
        return Expressions.adjustNumeric(newDomain.getNumericLength(), newDomain.getNumericPrecision(),
                newDomain.isPositiveOnly(), Expressions.boolToNumeric(reducedOldValue));
    }
}
