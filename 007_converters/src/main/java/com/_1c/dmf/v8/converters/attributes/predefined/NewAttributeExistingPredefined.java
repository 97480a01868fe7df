/*
 * Fills an attribute that the target has but the source lacks, using the target's predefined data
 * description for predefined items present on both sides. existedPredefined gives the shared id
 * set. The condition requires that set to be non-empty, and getConvertExpression loops over it to
 * chain one conditional per id on the source row's predefined id. Rows matching none of the ids
 * keep argument.
 */
package com._1c.dmf.v8.converters.attributes.predefined;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.expressions.ConstExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.PredefinedData;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Конвертер атрибута, который отсутствует в источнике: для предопределенных, существующих и в источнике,
 * и в приемнике, выставляет значение из описания предопределенных данных.
 */
public class NewAttributeExistingPredefined implements IAttributeConverter
{

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition()
    {
        // Folder flags are left out through the IS_NOT_FOLDER check, and the predefined values map
        // must have at least one key before any lookup is tried.
        return CommonPredicates.and(
                CommonPredicates.not(Correlations.presentInSource()),
                CommonPredicates.not(CommonPredicates.has(Parameters.IS_NOT_FOLDER)),
                CommonPredicates.not(CommonPredicates.isEmpty(CommonPredicates.keySet(PredefinedUtils.predefinedValues()))),
                PredefinedUtils.updatePredefinedAllowed(),
                CommonPredicates.not(CommonPredicates.isEmpty(existedPredefined()))
        );
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator()
    {
        return CommonPredicates.alwaysTrue();
    }

    @Override
    public ConverterPriority getPriority()
    {
        return ConverterPriority.POST;
    }

    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context,
                                           @Nullable Expression argument, INewAttributeParameterHolder attribute)
    {
        // argument ends up as the final else branch, so it must not be null.
        argument = Preconditions.checkNotNull(argument, "argument must not be null");
        // The predefined data is read from the owner, that is the target side, not from the row
        // source.
        PredefinedData predefinedData = CommonPredicates.owner(Parameters.PREDEFINED_DATA)
                .value(context, attribute);
        // The same pointer as in the condition is evaluated again here, so the loop visits exactly
        // the set the condition found non-empty.
        Set<UUID> existedPredefined = existedPredefined().value(context, attribute);

        Expression result = argument;
        for (UUID predefinedId : existedPredefined) {
            // The stored value is looked up by predefined id and attribute name, then turned into
            // a constant of the types of the expression built so far.
            ConstExpression predefinedValue = PredefinedUtils.createConstant(
                    predefinedData.getPredefinedDataValue(predefinedId, attribute.getName()),
                    result.getTypes());
            // extendToTypes widens the constant to those types so that both branches match. With
            // shared ids X and Y, the result is if(id=Y, valueY, if(id=X, valueX, argument)).
            result = Expressions.if_(Expressions.eq(PredefinedUtils.predefinedIdFromSource(context),
                            PredefinedUtils.predefinedIdValue(predefinedId)),
                    Expressions.then(Expressions.extendToTypes(predefinedValue, result.getTypes())),
                    Expressions.else_(result)
                    );
        }
        // This is a nested conditional with one level per shared predefined id.
        return result;
    }

    /**
     * Combines the owner's predefined id set with the row source's, so only ids known to both
     * target and source are kept.
     */
    private static IParameterPointer<? super INewAttributeParameterHolder, IAttributeComparisonContext, Set<UUID>>
            existedPredefined()
    {
        // пересекаем список, который определен в приемнике и существующих в источнике
        return CommonPredicates.intersection(
                CommonPredicates.owner(PredefinedUtils.predefinedDataIds()),
                Correlations.rowSource(PredefinedUtils.predefinedDataIds()));
    }

}
