/*
 * Resets the Posted flag to the constant false on every row when a document's POSTING parameter
 * has changed to false. The condition looks for that change. The validator checks that the source
 * attribute has POSTED and that the attribute has a single BOOLEAN type. The converted expression
 * is a fixed boolean, so no source value reaches it.
 */
package com._1c.dmf.v8.converters.attributes.posted;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.types;
import static com._1c.dmf.v8.converters.attributes.Correlations.changedTo;
import static com._1c.dmf.v8.converters.attributes.Correlations.fromSource;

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
 * Если у документа отключено проведение - снимаем признак Проведен.
 */
public class PostedConverter implements IAttributeConverter {

    /**
     * Both parts must hold: the attribute is marked POSTED, and changedTo reports that POSTING
     * moved to false between versions. Turning posting on does not match.
     */
    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        return CommonPredicates
                .and(
                        has(Parameters.POSTED),
                        changedTo(Parameters.POSTING, false)
                );
    }

    /**
     * Guards the constant result: a boolean false only fits when the target type is exactly one
     * BOOLEAN type, and the source side must also be the POSTED attribute.
     */
    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        return and(
                fromSource(has(Parameters.POSTED)),
                types().isSingleType(),
                types().hasType(DataTypeKind.BOOLEAN)
        );
    }

    /**
     * ABSOLUTE priority fits because the result ignores argument entirely.
     */
    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.ABSOLUTE;
    }

    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context, @Nullable Expression argument,
            INewAttributeParameterHolder attr) {
        // Both argument and the source column are discarded; every migrated row gets false.
        return Expressions.boolValue(false);
    }
}
