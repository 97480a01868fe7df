package com._1c.dmf.v8.converters.attributes.typedfield;

import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com._1c.dmf.v8.converters.parameters.typedfield.TypedFieldPredicates;

/**
 * Конвертер для удаления типа даты-времени, если тип даты/даты-времени в исходной базе становится строковым.
 * <p>
 * Конвертирует {@link DataTypeKind#DATETIME} в {@link DataTypeKind#STRING} с помощью
 * {@link Expressions#adjustString(int, boolean, Expression)} и
 * {@link Expressions#dateTimeToString(com._1c.dmf.model.expressions.Expression)}.<br>
 * Является <b>вторичным</b> конвертером.
 * </p>
 */
public class DroppedDateTimeToString extends ChangedTypes {

    public DroppedDateTimeToString() {
        // Matches whenever the target dropped date-time and has string, whatever other kinds the
        // target also holds.
        super(TypedFieldPredicates.isDateTime(), CommonPredicates.and(
                CommonPredicates.not(TypedFieldPredicates.isDateTime()),
                TypedFieldPredicates.isString()
        ));
    }

    @Override
    protected Expression getConvertExpressionForChangedTypeKind(
            Expression reducedOldValue, DbFieldDomain newDomain,
            IAttributeComparisonContext context, IAttributeParameterHolder attr) {
        // The text form of the date-time is fitted to the target string length and varying flag. A
        // text longer than the target length is adjusted by adjustString.
        return Expressions.adjustString(newDomain.getStringLength(), newDomain.getStringVarying(),
                Expressions.dateTimeToString(reducedOldValue));
    }
}
