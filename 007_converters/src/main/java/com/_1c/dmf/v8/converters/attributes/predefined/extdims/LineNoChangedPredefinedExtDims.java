/*
 * Computes a new line number for chart-of-accounts extension-dimension rows when the dimension
 * lists of predefined accounts change. The result is a query expression, not a value.
 * getConvertCondition limits the converter to the LINE_NO of existing rows whose parent has
 * accounts with changed lists. getConvertExpression wraps the incoming line number once per such
 * account, using ExtDimsPredefinedChanges. That helper splits each account's predefined
 * characteristics into already-present and newly added ones, and counts rows through subqueries
 * over the old table and a named source of new predefined rows. Predefined rows are numbered first
 * and other rows follow.
 */
package com._1c.dmf.v8.converters.attributes.predefined.extdims;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.rowsources.EntityReference;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.NamedRowSourceReference;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils;
import com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtils;
import com._1c.dmf.v8.converters.entities.accounting.ChartOfAccountExtDimensions;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.ChartOfAccountsExtDimPredefinedData;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import static com._1c.dmf.comparator.predicates.CommonPredicates.newParent;
import static com._1c.dmf.model.expressions.Expressions.and;
import static com._1c.dmf.model.expressions.Expressions.count;
import static com._1c.dmf.model.expressions.Expressions.isNull;
import static com._1c.dmf.model.expressions.Expressions.or;
import static com._1c.dmf.model.query.Queries.column;
import static com._1c.dmf.model.query.Queries.columns;
import static com._1c.dmf.model.query.Queries.select;
import static com._1c.dmf.model.query.Queries.where;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.updatePredefinedExtDimsAllowed;
import static com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtils.accountsWithChangedExtDimList;
import static com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtils.isChartOfAccountsExtDims;
import static com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtils.isNewExtDims;
import static com._1c.dmf.v8.converters.parameters.Parameters.CHART_OF_ACCOUNTS_EXTENSION_DIMENSION_KIND;
import static com.google.common.base.Preconditions.checkNotNull;

public class LineNoChangedPredefinedExtDims implements IAttributeConverter {

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
        // All parts must hold: the row has LINE_NO, its owner is an extension-dimension table,
        // updating predefined dims is allowed, the new row is not of a new table, and its parent's
        // set of accounts with a changed dimension list is not empty.
        return CommonPredicates.and(
                CommonPredicates.has(Parameters.LINE_NO),
                CommonPredicates.owner(isChartOfAccountsExtDims()),
                updatePredefinedExtDimsAllowed(),
                CommonPredicates.newEntity(
                        CommonPredicates.and(
                                CommonPredicates.not(isNewExtDims()),
                                newParent(CommonPredicates.not(CommonPredicates.isEmpty(accountsWithChangedExtDimList())))))
        );
    }

    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        // Any converted value is accepted.
        return CommonPredicates.alwaysTrue();
    }

    @Override
    public ConverterPriority getPriority() {
        return ConverterPriority.SECONDARY;
    }

    @Override
    public Expression getConvertExpression(IAttributeComparisonContext context, @Nullable Expression argument,
                                           INewAttributeParameterHolder attr) {
        // The argument is the line number the row would otherwise get; each account adds an
        // if/else layer around it, so rows of other accounts fall through to it unchanged.
        checkNotNull(argument, "argument must not be null");
        // Same predicate as in the convert condition, so this set is not empty here.
        Set<UUID> reorderedAccounts = accountsWithChangedExtDimList().value(context, attr.getOwner().getParent());

        ExtDimsPredefinedChanges predefinedChanges =
                new ExtDimsPredefinedChanges(context, attr.getOwner());

        Expression result = argument;
        for (UUID accountPredefinedId : reorderedAccounts) {
            // Predefined rows are wrapped first and the rest second; the two conditions match
            // disjoint rows of the account, so a row gets at most one new number.
            result = predefinedChanges.reorderPredefinedExtDims(accountPredefinedId, result);
            result = predefinedChanges.reorderNotPredefinedExtDims(accountPredefinedId, result);
        }
        return result;
    }

    /**
     * Snapshot of one extension-dimension table for a single conversion: old and new descriptors,
     * source-row expressions for account, characteristic and line number, and the per-account
     * split of predefined characteristics.
     */
    private static class ExtDimsPredefinedChanges {

        private final IAttributeComparisonContext context;
        /**
         * Per predefined account, characteristics predefined in both old and new data; their rows
         * are counted in the old table.
         */
        private final ImmutableSetMultimap<UUID, UUID> oldCharacteristicPredefinedIds;
        /**
         * Per predefined account, characteristics predefined only in the new data, or all of them
         * when the account was not predefined before; their rows are counted in the new predefined
         * row source.
         */
        private final ImmutableSetMultimap<UUID, UUID> newCharacteristicPredefinedIds;

        private final ChartOfAccountExtDimensions newExtDims;
        private final ChartOfAccountExtDimensions oldExtDims;
        private final Expression sourceAccountPredefinedId;
        private final Expression sourceCharacteristicPredefinedId;
        private final Expression sourceLineNo;
        private final ChartOfAccountsExtDimPredefinedData newPredefined;

        private ExtDimsPredefinedChanges(IAttributeComparisonContext context, INewEntityParameterHolder extDims) {
            this.context = context;
            newExtDims = ChartOfAccountExtDimensions.chartOfAccountExtDimensions(context, extDims);
            oldExtDims = ChartOfAccountExtDimensions.chartOfAccountExtDimensions(
                    context, ChartOfAccountsExtDimUtils.oldExtDims(context, extDims));

            // A row source item named accountPredefinedId is used directly when present; otherwise
            // the predefined id is derived from the row's parent account reference.
            Expression sourceAccountId = context.getRowSource().getParentReferenceExpression();
            IRowSourceItem sourceAccPredefinedIdItem = context.getRowSource().getItemByName("accountPredefinedId");
            sourceAccountPredefinedId = sourceAccPredefinedIdItem != null ? sourceAccPredefinedIdItem.getExpression() :
                    PredefinedUtils.predefinedIdExpressionFromSource(sourceAccountId, context,
                            newExtDims.chartOfAccounts().parameterHolder());

            IRowSourceItem sourceCharacteristicPredefinedIdItem = context.getRowSource().getItemByName(
                    "characteristicPredefinedId");
            Expression sourceDimKind = context.getRowSource().find(
                    context, CHART_OF_ACCOUNTS_EXTENSION_DIMENSION_KIND).getExpression();
            // Same fallback for the characteristic: a ready item if present, else the predefined
            // id derived from the row's dimension kind column.
            sourceCharacteristicPredefinedId = sourceCharacteristicPredefinedIdItem != null ?
                    sourceCharacteristicPredefinedIdItem.getExpression() :
                    PredefinedUtils.predefinedIdExpressionFromSource(sourceDimKind, context,
                            newExtDims.chartOfCharacteristics().parameterHolder());
            sourceLineNo = context.getRowSource().find(context, Parameters.LINE_NO).getExpression();
            newPredefined = newExtDims.predefined();
            ChartOfAccountsExtDimPredefinedData oldPredefined = oldExtDims.predefined();

            ImmutableSetMultimap.Builder<UUID, UUID> oldChartPredefinedIdsBuilder = ImmutableSetMultimap.builder();
            ImmutableSetMultimap.Builder<UUID, UUID> newCharPredefinedIdsBuilder = ImmutableSetMultimap.builder();
            // Without new predefined data both maps stay empty.
            if (newPredefined != null) {
                for (UUID accPredefinedId : newPredefined.getAccountIds()) {
                    // Example: new characteristics {A, B, C} and old {A, C, D} for an account put
                    // A and C in the old map, B in the new map, and drop D.
                    if (oldPredefined != null && oldPredefined.getAccountIds().contains(accPredefinedId)) {
                        Set<UUID> newChartIds = Sets.newHashSet(newPredefined.getCharacteristicIds(accPredefinedId));
                        Set<UUID> oldChartIds = Sets.newHashSet(oldPredefined.getCharacteristicIds(accPredefinedId));
                        oldChartPredefinedIdsBuilder.putAll(accPredefinedId,
                                Sets.intersection(newChartIds, oldChartIds));
                        newCharPredefinedIdsBuilder.putAll(accPredefinedId,
                                Sets.difference(newChartIds, oldChartIds));
                    } else {
                        newCharPredefinedIdsBuilder.putAll(accPredefinedId,
                                newPredefined.getCharacteristicIds(accPredefinedId));
                    }
                }
            }
            // Accounts that are predefined only in the old data get no entry in either map.
            oldCharacteristicPredefinedIds = oldChartPredefinedIdsBuilder.build();
            newCharacteristicPredefinedIds = newCharPredefinedIdsBuilder.build();
        }

        // Non-predefined rows of the account are placed after all predefined ones
        private Expression reorderNotPredefinedExtDims(UUID accountPredefinedId, Expression expression) {

            // Matches rows of this account whose characteristic is not one of its new predefined
            // characteristics, including rows with no predefined characteristic.
            BooleanExpression condition = Expressions.eq(sourceAccountPredefinedId,
                    PredefinedUtils.predefinedIdValue(accountPredefinedId));

            Set<UUID> charIds = Sets.newHashSet(newPredefined.getCharacteristicIds(accountPredefinedId));

            // With no predefined characteristics, every row of the account is renumbered here.
            if (!charIds.isEmpty()) {
                condition = and(condition,
                        or(Expressions.not(Expressions.in(sourceCharacteristicPredefinedId,
                                        PredefinedUtils.predefinedIdValues(charIds))),
                                isNull(sourceCharacteristicPredefinedId)));
            }

            // New number = all predefined rows of the account (existing ones counted in the old
            // table, added ones in the new source) + earlier non-predefined rows + 1. For example,
            // 2 existing, 1 added and 3 earlier others give 7. The cast keeps the argument's
            // types.
            return Expressions.if_(condition,
                    Expressions.then(
                            Expressions.cast(
                                    Expressions.plus(
                                            Expressions.plus(
                                                    Expressions.plus(
                                                            countFromOld(accountPredefinedId, charIds),
                                                            countFromNew(accountPredefinedId, charIds)),
                                                    countNotPredefined(accountPredefinedId)),
                                            Expressions.numericValue(1)),
                                    expression.getTypes())),
                    Expressions.else_(expression));
        }

        /**
         * Walks the account's new predefined characteristics in their given order. A row of the
         * n-th characteristic gets 1 plus the row count of the characteristics before it. Example:
         * order A, B, C with one row each gives A=1, B=2, C=3, whether a preceding row is counted
         * in the old table or the new source.
         */
        private Expression reorderPredefinedExtDims(UUID accountPredefinedId, Expression expression) {
            Expression result = expression;
            Set<UUID> prevCharacteristics = Sets.newHashSet();
            for (UUID characteristicId : newPredefined.getCharacteristicIds(accountPredefinedId)) {
                result = Expressions.if_(and(
                        Expressions.eq(sourceAccountPredefinedId, PredefinedUtils.predefinedIdValue(accountPredefinedId)),
                        Expressions.eq(sourceCharacteristicPredefinedId, PredefinedUtils.predefinedIdValue(characteristicId))),
                        Expressions.then(
                                Expressions.cast(Expressions.plus(
                                                Expressions.plus(
                                                        countFromOld(accountPredefinedId, prevCharacteristics),
                                                        countFromNew(accountPredefinedId, prevCharacteristics)),
                                                Expressions.numericValue(1)),
                                        result.getTypes())),
                        Expressions.else_(result));
                // Added only after its layer is built, so a characteristic's own rows do not count
                // toward its number.
                prevCharacteristics.add(characteristicId);
            }
            return result;
        }

        /**
         * Counts old-table rows of the account that are not predefined and lie before the current
         * source row, giving that row's rank among non-predefined rows.
         */
        private Expression countNotPredefined(UUID accountPredefinedId) {
            FromEntityReference oldExtDimsSource = oldExtDims.createEntityReference();
            BooleanExpression condition = Expressions.eq(oldChartOfAccountsKindsPredefinedId(oldExtDimsSource),
                    PredefinedUtils.predefinedIdValue(accountPredefinedId));

            // With 8.3.4 compatibility, a row counts when its isDimMetadata attribute is false.
            // Otherwise a row counts unless its characteristic is predefined both before and now,
            // so a characteristic dropped from the predefined list counts as ordinary.
            if (newExtDims.isCompatibilityEnabled(CompatibilityMode.VERSION_8_3_4)) {
                condition = and(condition,
                        Expressions.isFalse(Expressions.attribute(oldExtDimsSource, oldExtDims.isDimMetadata())));
            } else {
                Set<UUID> oldChartPredefined = oldCharacteristicPredefinedIds.get(accountPredefinedId);

                // With an empty set no characteristic filter is added, and every earlier row of
                // the account counts.
                if (!oldChartPredefined.isEmpty()) {
                    Expression oldCharPredefinedId = oldChartOfCharacteristicKindsPredefinedId(oldExtDimsSource);
                    condition = and(condition,
                            or(Expressions.not(
                                    Expressions.in(
                                            oldCharPredefinedId,
                                            PredefinedUtils.predefinedIdValues(oldChartPredefined))),
                                    isNull(oldCharPredefinedId)));
                }
            }

            // The comparison is strict, so the current row is excluded and the earliest
            // non-predefined row gets rank 0.
            condition = and(condition,
                    Expressions.lt(Expressions.attribute(oldExtDimsSource, oldExtDims.lineNo()), sourceLineNo));

            // Coalesce turns a null subquery result into zero, so the sum built by the caller
            // never becomes null.
            return Expressions.coalesce(
                    Expressions.scalar(
                            RowSources.fromQuery(
                                    select(
                                            columns(
                                                    column("notPredefined", count())
                                            ),
                                            oldExtDimsSource,
                                            where(
                                                    condition
                                            )
                                    ))),
                    Expressions.zero()
            );
        }

        /**
         * Counts old-table rows of the account whose characteristic is in the given set and is
         * predefined both before and now.
         */
        private Expression countFromOld(UUID accountPredefinedId, Set<UUID> charPredefinedIds) {
            Set<UUID> oldCharacteristics = Sets.intersection(
                    oldCharacteristicPredefinedIds.get(accountPredefinedId), charPredefinedIds);

            // No matching characteristics: a constant zero is returned and no subquery is built.
            if (oldCharacteristics.isEmpty()) {
                return Expressions.zero();
            }

            FromEntityReference oldExtDimsSource = oldExtDims.createEntityReference();
            return Expressions.coalesce(
                    Expressions.scalar(
                            RowSources.fromQuery(
                                    select(
                                            columns(
                                                    column("oldCount", count())
                                            ),
                                            oldExtDimsSource,
                                            where(
                                                    Expressions.and(
                                                            Expressions.eq(
                                                                    oldChartOfAccountsKindsPredefinedId(oldExtDimsSource),
                                                                    PredefinedUtils.predefinedIdValue(accountPredefinedId)),
                                                            Expressions.in(
                                                                    oldChartOfCharacteristicKindsPredefinedId(oldExtDimsSource),
                                                                    PredefinedUtils.predefinedIdValues(oldCharacteristics)))
                                            )))),
                    Expressions.zero()
            );
        }

        /**
         * Predefined id of the account that owns an old-table row, read through the row's parent
         * reference.
         */
        private Expression oldChartOfAccountsKindsPredefinedId(EntityReference oldExtDimsSource) {
            return PredefinedUtils.predefinedIdExpressionFromSource(Expressions.parentRef(oldExtDimsSource), context,
                    oldExtDims.chartOfAccounts().parameterHolder());
        }

        /**
         * Predefined id of the characteristic that an old-table row's dimension kind attribute
         * refers to.
         */
        private Expression oldChartOfCharacteristicKindsPredefinedId(EntityReference oldExtDimsSource) {
            return PredefinedUtils.predefinedIdExpressionFromSource(
                    Expressions.attribute(oldExtDimsSource, oldExtDims.dimKind()),
                    context,
                    oldExtDims.chartOfCharacteristics().parameterHolder());
        }

        /**
         * Counts rows in the new predefined dimension source for the account whose characteristic
         * is in the given set and newly predefined; such rows are not yet in the old table.
         */
        private Expression countFromNew(UUID accountPredefinedId, Set<UUID> charPredefinedIds) {
            Set<UUID> newCharacteristics = Sets.intersection(
                    newCharacteristicPredefinedIds.get(accountPredefinedId), charPredefinedIds);

            if (newCharacteristics.isEmpty()) {
                return Expressions.zero();
            }

            // The source name comes from the chart of accounts metadata id. Its two columns are
            // references to the new chart of accounts and the new chart of characteristics.
            NamedRowSourceReference newExtDimsPredefinedSource = RowSources.namedRowSourceReference(
                    PredefinedUtils.newPredefinedExtDimsRowSourceName(newExtDims.chartOfAccounts().mdObjectId()),
                    ImmutableList.of("accountPredefinedId", "characteristicPredefinedId"),
                    ImmutableList.of(
                            DataTypeList.typeList(DataType.refOne(newExtDims.chartOfAccounts().entity())),
                            DataTypeList.typeList(DataType.refOne(newExtDims.chartOfCharacteristics().entity()))
                    ),
                    ImmutableList.of(false, false)
            );
            // Reference columns are turned into binary ids before being compared with predefined
            // id values.
            return Expressions.coalesce(
                    Expressions.scalar(
                            RowSources.fromQuery(
                                    select(
                                            columns(
                                                    column("newCount", count())
                                            ),
                                            newExtDimsPredefinedSource,
                                            where(
                                                    Expressions.and(
                                                            Expressions.eq(
                                                                    Expressions.refIdToBinary(
                                                                            Expressions.column(newExtDimsPredefinedSource, "accountPredefinedId")),
                                                                    PredefinedUtils.predefinedIdValue(accountPredefinedId)),
                                                            Expressions.in(
                                                                    Expressions.refIdToBinary(
                                                                            Expressions.column(newExtDimsPredefinedSource, "characteristicPredefinedId")),
                                                                    PredefinedUtils.predefinedIdValues(newCharacteristics)))
                                            )))),
                    Expressions.zero()
            );
        }
    }
}
