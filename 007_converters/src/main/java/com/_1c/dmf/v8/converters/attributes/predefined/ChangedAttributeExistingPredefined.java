/*
 * Rewrites an attribute of existing predefined items whose value differs between the old and new
 * predefined data. Starting from the expression already built for the attribute, it wraps one
 * conditional per changed predefined id. Each conditional swaps in the new value only on the row
 * with that predefined id, and only when the stored value still equals the old predefined value.
 * The condition and validator ensure that the set of changed ids is non-empty and that predefined
 * data exists on both sides. POST priority makes it act on the output of earlier converters.
 */
package com._1c.dmf.v8.converters.attributes.predefined;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.owner;
import static com._1c.dmf.model.expressions.Expressions.and;
import static com._1c.dmf.model.expressions.Expressions.coalesce;
import static com._1c.dmf.model.expressions.Expressions.else_;
import static com._1c.dmf.model.expressions.Expressions.eq;
import static com._1c.dmf.model.expressions.Expressions.extendToTypes;
import static com._1c.dmf.model.expressions.Expressions.isNull;
import static com._1c.dmf.model.expressions.Expressions.not;
import static com._1c.dmf.model.expressions.Expressions.then;
import static com._1c.dmf.v8.converters.attributes.Correlations.fromSource;
import static com._1c.dmf.v8.converters.attributes.Correlations.presentInSource;
import static com._1c.dmf.v8.converters.attributes.Correlations.rowSource;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.changedPredefined;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.createConstant;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.predefinedIdFromSource;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.predefinedIdValue;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.updatePredefinedAllowed;
import static com._1c.dmf.v8.converters.parameters.Parameters.IS_NOT_FOLDER;
import static com._1c.dmf.v8.converters.parameters.Parameters.PREDEFINED_DATA;
import static com.google.common.base.Preconditions.checkNotNull;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.ConstExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.expressions.NullConstExpression;
import com._1c.dmf.v8.converters.parameters.predefineddata.PredefinedData;

import java.util.UUID;

import javax.annotation.Nullable;

public class ChangedAttributeExistingPredefined implements IAttributeConverter {

    /**
     * Skips attributes absent from the source, attributes marked IS_NOT_FOLDER, and cases where
     * changedPredefined yields an empty set or updatePredefinedAllowed is false.
     */
    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        return and(
                presentInSource(),
                not(has(IS_NOT_FOLDER)),
                not(CommonPredicates.isEmpty(PredefinedUtils.changedPredefined())),
                updatePredefinedAllowed()
        );
    }

    /**
     * Both the owner and the row source must expose PREDEFINED_DATA, since getConvertExpression
     * reads each side's predefined values.
     */
    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        return and(
                owner(has(PREDEFINED_DATA)),
                rowSource(has(PREDEFINED_DATA))
        );
    }

    /**
     * POST priority: argument is the expression produced by other converters, and this class only
     * layers conditionals over it.
     */
    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.POST;
    }

    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context, @Nullable Expression argument,
                                           INewAttributeParameterHolder attr) {
        // argument is the else-branch of the innermost conditional, so a null value would leave
        // the nested if without a fallback.
        checkNotNull(argument, "argument must not be null");

        // Column of this attribute in the row source; it is the value tested against the old
        // predefined value.
        IRowSourceItem dest = fromSource(context, attr);

        PredefinedData destPredefinedData = owner(PREDEFINED_DATA)
                .value(context, attr);
        // Old-side predefined values come from the row source, and new-side values come from the
        // owner.
        PredefinedData sourcePredefinedData = PREDEFINED_DATA.value(context, context.getRowSource());

        // помещаем каждое измененное значение в if
        Expression result = argument;

        // Each pass wraps the previous result, so the last id iterated is outermost. For ids A
        // then B: if(id=B and cond_B, newB, if(id=A and cond_A, newA, argument)).
        for (UUID predefinedId : changedPredefined().value(context, attr)) {

            // Constants take the current result's types, so they compare and combine with what has
            // been built so far.
            ConstExpression destConst = createConstant(
                    destPredefinedData.getPredefinedDataValue(predefinedId, attr.getName()),
                    result.getTypes());
            ConstExpression sourceConst = createConstant(
                    sourcePredefinedData.getPredefinedDataValue(predefinedId, attr.getName()),
                    result.getTypes());

            BooleanExpression onCondition;
            // Nullable columns need explicit null handling, because a plain equality with NULL
            // would never match.
            if (dest.isNullable()) {
                // An old value of null matches rows whose column is NULL.
                if (sourceConst instanceof NullConstExpression) {
                    onCondition = isNull(dest.getExpression());
                } else {
                    // For a non-null old value, the column must be non-null and equal to it;
                    // coalesce only fills the comparison operand, widened to the column's types.
                    onCondition =
                            and(not(isNull(dest.getExpression())),
                                    eq(coalesce(dest.getExpression(), extendToTypes(sourceConst, dest.getTypes())), sourceConst));
                }
            } else {
                // Non-nullable column: direct equality with the old value suffices.
                onCondition = eq(dest.getExpression(), sourceConst);
            }

            // Both branches are widened to the attribute's types so that the nested if has a
            // single result type.
            result = Expressions.if_(
                    and(
                            eq(predefinedIdFromSource(context), predefinedIdValue(predefinedId)),
                            onCondition
                    ),
                    then(
                            extendToTypes(destConst, attr.getTypes()) // в if передаем новое значение
                    ),
                    else_(
                            extendToTypes(result, attr.getTypes()) // в else передаем все ранее созданное
                    )
            );
        }

        // With an empty changed set this would be argument unchanged, but the convert condition
        // excludes that case.
        return result;
    }
}
