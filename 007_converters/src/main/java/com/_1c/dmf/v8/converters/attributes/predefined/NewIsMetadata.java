/*
 * Supplies IS_METADATA when the target has it but the source does not. If the source row source
 * has a PREDEFINED_ID item, the value is the 8.3.2 compatibility metadata check converted to
 * boolean; otherwise it is the constant false. argument is never used, because the value is built
 * from scratch.
 */
package com._1c.dmf.v8.converters.attributes.predefined;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;

import javax.annotation.Nullable;

/**
 * Конвертер для значения атрибута {@link Parameters#IS_METADATA}, отсутствующего в источнике.
 * Выставляется в соответствии с режимом совместимости, если в источнике есть
 * {@link Parameters#PREDEFINED_ID}, иначе false.
 */

public class NewIsMetadata implements IAttributeConverter {

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        return CommonPredicates.and(CommonPredicates.has(Parameters.IS_METADATA),
                CommonPredicates.not(Correlations.presentInSource()));
    }

    @Override
    public ConverterPriority getPriority() {
        // It uses ABSOLUTE priority, the same as the two converters that create PREDEFINED_ID.
        return ConverterPriority.ABSOLUTE;
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder,
            ? super IAttributeComparisonContext> getValidator() {
        // The attribute must have exactly one type, and that type must be boolean. The owner must
        // not also hold PREDEFINED_ID.
        return CommonPredicates.and(
                CommonPredicates.types().isSingleType(),
                CommonPredicates.types().hasType(DataTypeKind.BOOLEAN),
                CommonPredicates.owner(CommonPredicates.not(CommonPredicates.hasItem(CommonPredicates.has(Parameters.PREDEFINED_ID))))
        );
    }

    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context,
            @Nullable Expression argument, INewAttributeParameterHolder attribute) {

        // tryFind is used instead of find because PREDEFINED_ID may be absent from the source, in
        // which case it returns null.
        IRowSourceItem predefinedId = context.getRowSource()
                .tryFind(context, Parameters.PREDEFINED_ID);
        // The branch is chosen once, while the expression is built, and not for each row. A source
        // without PREDEFINED_ID gives false for all of its rows.
        return predefinedId != null
                ? Expressions.toBool(PredefinedUtils.isMetadataIfEnableCompatibility832(context))
                : Expressions.boolValue(false);
    }
}
