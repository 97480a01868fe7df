/*
 * Creates PREDEFINED_ID when the source lacks it and the set of migrated predefined ids is not
 * empty; NewPredefinedIdWithoutPredefined covers the case where that set is empty. For each row, a
 * source row with IS_METADATA true gets its own reference ID converted to binary, and any other
 * row gets the marker for no predefined item. argument is ignored.
 */
package com._1c.dmf.v8.converters.attributes.predefined;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;

import javax.annotation.Nullable;

/**
 * Конвертер атрибута {@link Parameters#PREDEFINED_ID}, отсутствующего в источнике, при наличии
 * мигрированных предопределенных.
 * Для строк источника с IS_METADATA = true значением становится ID строки в двоичном виде,
 * для остальных - признак отсутствия предопределенного.
 */
public class NewPredefinedIdWithPredefined implements IAttributeConverter {

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        // It differs from the condition of NewPredefinedIdWithoutPredefined only in negating
        // isEmpty, so exactly one of the two matches such an attribute.
        return CommonPredicates.and(
                CommonPredicates.has(Parameters.PREDEFINED_ID), CommonPredicates.not(Correlations.presentInSource()),
                CommonPredicates.not(CommonPredicates.isEmpty(PredefinedUtils.migratedPredefinedIds()))
        );
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder,
            ? super IAttributeComparisonContext> getValidator()
    {
        // The validator needs a binary type suitable for a reference id, a compatibility change
        // away from 8.3.2, and an IS_METADATA item in the row source. The last of these is what
        // lets the find call below succeed.
        return CommonPredicates.and(PredefinedUtils.checkBinaryTypeForRefId(),
                PredefinedUtils.compatibilityChangedFrom832(),
                Correlations.rowSource(CommonPredicates.hasItem(CommonPredicates.has(Parameters.IS_METADATA)))
        );
    }

    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.ABSOLUTE;
    }

    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context,
            @Nullable Expression argument, INewAttributeParameterHolder attribute) {
        // IS_METADATA false, or anything other than true, gives notPredefinedId. True copies the
        // row's ID in binary form.
        return Expressions.if_(Expressions.isTrue(context.getRowSource()
                        .find(context, Parameters.IS_METADATA).getExpression()),
                Expressions.then(Expressions.refIdToBinary(context.getRowSource()
                        .find(context, Parameters.ID).getExpression())),
                Expressions.else_(PredefinedUtils.notPredefinedId())
        );
    }

}
