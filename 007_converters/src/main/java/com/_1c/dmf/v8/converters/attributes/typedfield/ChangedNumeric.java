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
 * Конвертер для изменения поля числового типа.
 * <p>
 * Конвертирует {@link DataTypeKind#NUMERIC} в {@link DataTypeKind#NUMERIC} с помощью
 * {@link Expressions#adjustNumeric(int, int, boolean, Expression)}.<br>
 * <b>Примечание</b>: также обрабатывает изменение {@link DbFieldDomain#getNumericPrecision()
 * длины дробной части}, но лишь при уменьшении последней.
 * </p>
 */
public class ChangedNumeric extends ChangedTypes {

    public ChangedNumeric() {
        // Matches only when the integer length or the precision shrank, or the field became
        // positive-only. Widening alone does not match. For example, precision going from 2 to 4
        // is not handled here.
        super(TypedFieldPredicates.isNumeric(), CommonPredicates.and(
                TypedFieldPredicates.isNumeric(),
                CommonPredicates.or(
                        Correlations.decreased(TypedFieldPredicates.numericIntegerLength()),
                        Correlations.decreased(TypedFieldPredicates.numericPrecision()),
                        Correlations.changedTo(TypedFieldPredicates.positiveOnly(), true)
                )));
    }

    @Override
    protected Expression getConvertExpressionForChangedTypeKind(
            Expression reducedOldValue, DbFieldDomain newDomain,
            IAttributeComparisonContext context, IAttributeParameterHolder attr) {
        // Length, precision and the sign rule all come from the target domain, never from the
        // source.
        return Expressions.adjustNumeric(newDomain.getNumericLength(), newDomain.getNumericPrecision(),
                newDomain.isPositiveOnly(), reducedOldValue);
    }
}
