/*
 * Builds a default value for an extension attribute that has no counterpart in the source. The
 * value is picked from the attribute's own type list and then widened to that list.
 */
package com._1c.dmf.v8.converters.attributes.extensions;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.base.Strings;

import java.math.BigDecimal;

import javax.annotation.Nullable;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;

public class DefaultValueForExtentionProperty implements IAttributeConverter {
    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        // Both parts must hold, so an attribute without EXTENSION, or one that is present in the
        // source, does not match this condition.
        return and(has(Parameters.EXTENSION), not(Correlations.presentInSource()));
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        return CommonPredicates.alwaysTrue();
    }

    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.ABSOLUTE;
    }

    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context,
                                           @Nullable Expression currentAttribute, INewAttributeParameterHolder attr) {
        Expression value;
        DataTypeList types = attr.getTypes();
        // выделяем значение по умолчанию на основе присутствующих типов
        if (types.hasType(DataTypeKind.UNDEFINED)) {
            value = Expressions.undefinedValue();
        } else if (types.hasOnlyTypes(DataTypeKind.BOOLEAN)) {
            value = Expressions.boolValue(false);
        } else if (types.hasOnlyTypes(DataTypeKind.NUMERIC)) {
            value = Expressions.numericValue(BigDecimal.ZERO);
        } else if (types.hasOnlyTypes(DataTypeKind.DATETIME)) {
            value = Expressions.zeroDate();
        } else if (types.hasOnlyTypes(DataTypeKind.STRING)) {
            DataType stringType = types.getType(DataTypeKind.STRING);
            int length = stringType.getLength();
            // Varying or zero-length strings default to empty; a fixed string of length 5 defaults
            // to five spaces, filling its declared width.
            if (stringType.isVarying() || length == 0) {
                value = Expressions.stringValue("");
            } else {
                value = Expressions.stringValue(Strings.repeat(" ", stringType.getLength()));
            }
        } else if (types.hasOnlyTypes(DataTypeKind.BINARY)) {
            DataType binaryType = types.getType(DataTypeKind.BINARY);
            int length = types.getType(DataTypeKind.BINARY).getLength();
            // Binary follows the same rule: varying or zero length gives an empty array, and a
            // fixed length of 4 gives four zero bytes.
            if (binaryType.isVarying() || length == 0) {
                value = Expressions.binaryValue(new byte[0]);
            } else {
                value = Expressions.binaryValue(new byte[length]);
            }
        } else if (types.hasOnlyTypes(DataTypeKind.REF)) {
            DataType refType = types.getType(DataTypeKind.REF);
            // A reference defaults to the null reference of the table named by the reference type.
            value = Expressions.nullRef(refType.getRefTableName());
        } else {
            throw new UnsupportedOperationException();
        }
        // Each chosen value holds a single kind; extendToTypes widens it to the attribute's full
        // type list, which matters when the list combines UNDEFINED with other kinds.
        return Expressions.extendToTypes(value, types);
    }
}
