/*
 * Marks a predefined item for deletion when its source row counts as metadata but would not count
 * as metadata once compatibility mode 8.3.2 is enabled. The condition picks the case where the
 * source rows store PREDEFINED_ID without IS_METADATA and the target owner stores IS_METADATA
 * without PREDEFINED_ID. The expression reads the row's predefined id and puts the two metadata
 * checks from PredefinedUtils into one conditional, keeping the incoming MARKED value for all
 * other rows.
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
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * Конвертер для атрибута {@link Parameters#MARKED} для значения предопределенных данных при включении режима
 * совместимости 8.3.2+.
 * Если предопределенный элемент источника является метаданными, а с учетом режима совместимости
 * метаданными не считается, атрибут выставляется помеченным на удаление.
 */
public class Compatibility832EnabledMarked implements IAttributeConverter {

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        // The two checks mirror each other, source PREDEFINED_ID-only against target
        // IS_METADATA-only. Any other mix of these items leaves the converter unused.
        return CommonPredicates.and(
                CommonPredicates.has(Parameters.MARKED),
                Correlations.rowSource(CommonPredicates.and(
                        CommonPredicates.hasItem(CommonPredicates.has(Parameters.PREDEFINED_ID)),
                        CommonPredicates.not(CommonPredicates.hasItem(CommonPredicates.has(Parameters.IS_METADATA))))),
                CommonPredicates.owner(CommonPredicates.and(
                        CommonPredicates.hasItem(CommonPredicates.has(Parameters.IS_METADATA)),
                        CommonPredicates.not(CommonPredicates.hasItem(CommonPredicates.has(Parameters.PREDEFINED_ID)))))
        );
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        return CommonPredicates.alwaysTrue();
    }

    @Override
    public ConverterPriority getPriority() {
        // It uses SECONDARY, unlike the POST priority of the deleted-predefined converters.
        return ConverterPriority.SECONDARY;
    }

    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context,
            @Nullable Expression argument, INewAttributeParameterHolder attribute) {
        // argument becomes the else branch, so a missing value fails fast with a
        // NullPointerException.
        argument = Preconditions.checkNotNull(argument, "argument must not be null");
        // Here find is used rather than tryFind, because the condition already required
        // PREDEFINED_ID in the row source.
        IRowSourceItem predefinedId = context.getRowSource().find(context, Parameters.PREDEFINED_ID);
        // If the row is metadata by its predefined id and the 8.3.2 check gives false, the result
        // is true. Every other combination, for example both checks giving true, returns argument
        // unchanged.
        return Expressions.if_(Expressions.and(PredefinedUtils.isMetadata(predefinedId.getExpression()),
                        Expressions.not(PredefinedUtils.isMetadataIfEnableCompatibility832(context))),
                Expressions.then(Expressions.boolValue(true)),
                Expressions.else_(argument));
    }

}
