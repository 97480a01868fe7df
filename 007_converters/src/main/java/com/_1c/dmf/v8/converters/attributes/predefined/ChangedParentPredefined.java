/*
 * Rewrites the PARENT attribute of predefined items whose parent changed between versions. Each
 * subclass supplies the set of affected ids and how to express the new parent. For every id it
 * nests a conditional over the expression built so far. A row matches when its predefined id is
 * that id and its current parent, resolved to a predefined id, equals the old predefined parent. A
 * matching row gets the subclass's new parent reference. The condition excludes both
 * compatibility832 states and requires the owner's UPDATE_PREDEFINED_DATA to be true.
 */
package com._1c.dmf.v8.converters.attributes.predefined;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.eq;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.hasItem;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.owner;
import static com._1c.dmf.comparator.predicates.CommonPredicates.value;
import static com._1c.dmf.model.expressions.Expressions.binaryValue;
import static com._1c.dmf.model.expressions.Expressions.coalesce;
import static com._1c.dmf.model.expressions.Expressions.else_;
import static com._1c.dmf.model.expressions.Expressions.eq;
import static com._1c.dmf.model.expressions.Expressions.if_;
import static com._1c.dmf.model.expressions.Expressions.nullRef;
import static com._1c.dmf.model.expressions.Expressions.then;
import static com._1c.dmf.v8.converters.attributes.Constants.UUID_NULL_AS_BINARY;
import static com._1c.dmf.v8.converters.attributes.Correlations.rowSource;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.compatibility832;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.predefinedIdExpressionFromSource;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.predefinedIdValue;
import static com._1c.dmf.v8.converters.entities.Correlations.oldCompatibility832Enabled;
import static com._1c.dmf.v8.converters.entities.Correlations.oldMdObject;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.PARENT;
import static com._1c.dmf.v8.converters.parameters.Parameters.PREDEFINED_DATA;
import static com._1c.dmf.v8.converters.parameters.Parameters.PREDEFINED_ID;
import static com.google.common.base.Preconditions.checkNotNull;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.PredefinedData;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

public abstract class ChangedParentPredefined implements IAttributeConverter {

    /**
     * Subclass-chosen pointer to the ids to rewrite; it is read in both the convert condition
     * (non-empty) and the expression loop.
     */
    private final IParameterPointer<INewAttributeParameterHolder, IAttributeComparisonContext, Set<UUID>> changedPredefinedIds;

    /**
     * Rejects a null pointer at construction, since getConvertExpression dereferences it
     * unconditionally.
     */
    protected ChangedParentPredefined(
            IParameterPointer<INewAttributeParameterHolder, IAttributeComparisonContext, Set<UUID>> changedPredefinedIds
    ) {
        checkNotNull(changedPredefinedIds, "changedPredefinedIds must not be null");

        this.changedPredefinedIds = changedPredefinedIds;
    }

    /**
     * Requires PARENT on both the attribute and a row-source item, and neither
     * oldCompatibility832Enabled nor compatibility832. It also requires the owner's
     * UPDATE_PREDEFINED_DATA to equal true and a non-empty id set.
     */
    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        return and(
                has(Parameters.PARENT),
                rowSource(hasItem(has(PARENT))),
                not(oldCompatibility832Enabled()),
                not(compatibility832()),
                eq(owner(Parameters.UPDATE_PREDEFINED_DATA), value(true)),
                not(CommonPredicates.isEmpty(changedPredefinedIds))
        );
    }

    /**
     * The expression reads PREDEFINED_ID from the row source, PREDEFINED_DATA from both sides, and
     * relies on MD_OBJECT_ID on the owner.
     */
    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        return and(
                rowSource(hasItem(has(PREDEFINED_ID))),
                owner(and(has(PREDEFINED_DATA), has(MD_OBJECT_ID))),
                rowSource(has(PREDEFINED_DATA))
        );
    }

    /**
     * SECONDARY priority; argument carries the expression from higher-priority converters and
     * becomes the innermost fallback.
     */
    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.SECONDARY;
    }

    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context,
            @Nullable Expression argument, INewAttributeParameterHolder attr) {
        checkNotNull(argument, "argument must not be null");

        // The old metadata object is needed to map the stored PARENT reference back to a
        // predefined id.
        IOldEntityParameterHolder oldMdObject = oldMdObject(context, attr.getOwner());

        PredefinedData destPredefinedData = PREDEFINED_DATA.value(context, attr.getOwner());
        PredefinedData sourcePredefinedData = PREDEFINED_DATA.value(context, context.getRowSource());

        // The row's own predefined-id column, compared against each affected id.
        Expression predefinedId = context.getRowSource().find(context, PREDEFINED_ID).getExpression();

        Expression result = argument;

        for (UUID predefinedIdValue : changedPredefinedIds.value(context, attr)) {

            // The new version's predefined parent of this id becomes a constant, and the subclass
            // turns it into a reference expression.
            Expression parent =
                    newParentId(context, attr, predefinedIdValue(destPredefinedData.getPredefinedParent(predefinedIdValue)));

            // A nullable new parent falls back to the empty reference of the attribute's entity,
            // so a matched row never gets NULL.
            if (parent.isNullable()) {
                parent = coalesce(parent, nullRef(attr.getAttribute().getEntity().getName()));
            }

            // The row's PARENT is translated to its predefined id; a missing match becomes
            // UUID_NULL_AS_BINARY, so rows without a predefined parent compare against the null
            // uuid. That value must equal the old version's parent for this id.
            result = if_(
                    Expressions.and(
                            eq(predefinedId, predefinedIdValue(predefinedIdValue)),
                            eq(coalesce(
                                    predefinedIdExpressionFromSource(
                                            context.getRowSource().find(context, PARENT).getExpression(), context,
                                            oldMdObject
                                    ),
                                    binaryValue(UUID_NULL_AS_BINARY)
                            ),
                                    predefinedIdValue(sourcePredefinedData.getPredefinedParent(predefinedIdValue)))
                    ),
                    then(
                            parent // значение для новой версии справочника
                    ),
                    else_(
                            result
                    )
            );
        }

        // Later ids wrap earlier ones; argument stays the final else for rows matching none.
        return result;
    }

    /**
     * Receives the new version's predefined parent id as an expression and returns the reference
     * to store in PARENT.
     */
    protected abstract Expression newParentId(IAttributeComparisonContext context, INewAttributeParameterHolder attr,
            Expression predefinedParentId);
}
