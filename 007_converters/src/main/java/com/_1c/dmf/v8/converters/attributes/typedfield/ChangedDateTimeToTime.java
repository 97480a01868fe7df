/*
 * Converts a date-time field whose date fractions change to time only by reducing each old value
 * to its time part. ChangedTypes does the matching, null handling and fallback to the incoming
 * argument. This class supplies only the change condition and the per-value expression.
 */
package com._1c.dmf.v8.converters.attributes.typedfield;

import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.common.DateFraction;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com._1c.dmf.v8.converters.parameters.typedfield.TypedFieldPredicates;

import java.util.EnumSet;

/**
 * Конвертер для изменения состава даты-времени поля на {@link DateFraction#TIME}.
 * <p>
 * Конвертирует дату-время во время с помощью
 * {@link Expressions#time(com._1c.dmf.model.expressions.Expression)}.<br>
 * Является <b>вторичным</b> конвертером.
 * </p>
 */
public class ChangedDateTimeToTime extends ChangedTypes {

    public ChangedDateTimeToTime() {
        // The first predicate selects source fields of date-time kind. The second requires the
        // target to be date-time as well, with its fractions changed to exactly the TIME set.
        super(TypedFieldPredicates.isDateTime(), CommonPredicates.and(TypedFieldPredicates.isDateTime(),
                Correlations.changedTo(TypedFieldPredicates.dateTimeFractions(), EnumSet.of(DateFraction.TIME))));
    }

    @Override
    protected Expression getConvertExpressionForChangedTypeKind(
            Expression reducedOldValue, DbFieldDomain newDomain,
            IAttributeComparisonContext context, IAttributeParameterHolder attr) {
        // Only the reduced old value is used here, and newDomain, context and attr are ignored.
        return Expressions.time(reducedOldValue);
    }
}
