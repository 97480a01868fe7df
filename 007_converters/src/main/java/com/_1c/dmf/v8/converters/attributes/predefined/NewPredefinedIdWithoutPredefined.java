/*
 * Fills PREDEFINED_ID with the marker for no predefined item for every row when the source lacks
 * the attribute and there are no migrated predefined ids. It complements
 * NewPredefinedIdWithPredefined.
 */
package com._1c.dmf.v8.converters.attributes.predefined;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;

import javax.annotation.Nullable;

/**
 * Конвертер атрибута {@link Parameters#PREDEFINED_ID}, отсутствующего в источнике, когда
 * мигрированных предопределенных нет.
 * Всегда выставляется признак отсутствия предопределенного.
 */
public class NewPredefinedIdWithoutPredefined implements IAttributeConverter {

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        // This matches exactly when that converter's condition does not, because both share the
        // first two checks.
        return CommonPredicates.and(CommonPredicates.has(Parameters.PREDEFINED_ID),
                CommonPredicates.not(Correlations.presentInSource()),
                CommonPredicates.isEmpty(PredefinedUtils.migratedPredefinedIds())
        );
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder,
            ? super IAttributeComparisonContext> getValidator()
    {
        // The checks are the same as in NewPredefinedIdWithPredefined, except for the IS_METADATA
        // requirement, because no row data is read here.
        return CommonPredicates.and(PredefinedUtils.checkBinaryTypeForRefId(),
                PredefinedUtils.compatibilityChangedFrom832());
    }

    @Override
    public ConverterPriority getPriority() {
        // It uses ABSOLUTE priority, like the other converter that creates PREDEFINED_ID.
        return ConverterPriority.ABSOLUTE;
    }

    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context,
            @Nullable Expression argument, INewAttributeParameterHolder attribute) {
        // context, argument and attribute are not used, so the same constant is returned on every
        // call.
        return PredefinedUtils.notPredefinedId();
    }
}
