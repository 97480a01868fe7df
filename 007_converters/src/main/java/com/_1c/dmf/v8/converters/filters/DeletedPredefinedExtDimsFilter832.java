/*
 * Implements IFilterConverter for chart-of-accounts extension dimensions in 8.3.2 compatibility
 * mode. deletedPairs compares the predefined data of the row source with that of the entity. The
 * convert condition calls it to decide whether any pair was removed, and createFilter calls it
 * again to build the filter, so both calls see the same set of pairs.
 */
package com._1c.dmf.v8.converters.filters;

import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IRowSourceComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IFilterConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtils;
import com._1c.dmf.v8.converters.entities.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.ChartOfAccountsExtDimPredefinedData;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * In 8.3.2 mode the predefined extension dimensions of a chart of accounts follow its predefined
 * data: the predefined rows (IS_METADATA true) of the source whose account and characteristic pair
 * the new data no longer lists are not migrated.
 */
public class DeletedPredefinedExtDimsFilter832 implements IFilterConverter {

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IRowSourceComparisonContext> getConvertCondition() {
        // The third condition makes createFilter run only when at least one pair is deleted, so
        // its loop below sets the disjunction at least once before not is applied.
        return CommonPredicates.and(
                ChartOfAccountsExtDimUtils.isChartOfAccountsExtDims(),
                Correlations.compatibility832Enabled(),
                (context, entity) -> !deletedPairs(context, entity).isEmpty());
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IRowSourceComparisonContext> getValidator() {
        return CommonPredicates.alwaysTrue();
    }

    @Override
    public BooleanExpression createFilter(IRowSourceComparisonContext context, INewEntityParameterHolder entity) {
        // The comparison process hands filters its attribute comparison context.
        IAttributeComparisonContext attributeContext = (IAttributeComparisonContext) context;
        // Only predefined rows are ever excluded; rows whose IS_METADATA is not true pass the
        // filter whatever their account and characteristic.
        BooleanExpression isMetadata = Expressions.isTrue(
                context.getRowSource().find(context, Parameters.IS_METADATA).getExpression());
        BooleanExpression deleted = null;
        for (Map.Entry<UUID, UUID> pair : deletedPairs(context, entity).entries()) {
            BooleanExpression row = Expressions.and(ChartOfAccountsExtDimUtils.predefinedCondition(attributeContext,
                    pair.getKey(), pair.getValue()), isMetadata);
            // The pairs are joined with or in the multimap's insertion order. For example, the
            // deleted pairs (A,c1) and (B,c3) give not((cond(A,c1) and meta) or (cond(B,c3) and
            // meta)).
            deleted = deleted == null ? row : Expressions.or(deleted, row);
        }
        return Expressions.not(deleted);
    }

    /**
     * The (account, characteristic) pairs predefined in the row source's data and absent from the
     * entity's.
     */
    private static SetMultimap<UUID, UUID> deletedPairs(IRowSourceComparisonContext context,
            INewEntityParameterHolder entity) {
        // LinkedHashMultimap keeps the source's account order and stores a repeated pair only
        // once.
        SetMultimap<UUID, UUID> pairs = LinkedHashMultimap.create();
        ChartOfAccountsExtDimPredefinedData source = ChartOfAccountsExtDimUtils.sourceExtDimsPredefinedData(context);
        // With no source data there is nothing to delete, so the empty result makes the convert
        // condition false.
        if (source == null) {
            return pairs;
        }
        ChartOfAccountsExtDimPredefinedData target = ChartOfAccountsExtDimUtils.extDimsPredefinedData(context, entity);
        for (UUID accountId : source.getAccountIds()) {
            // A target that is null, or that lacks the account, keeps no characteristics, so every
            // pair of that account counts as deleted. For example, source A lists {c1,c2} and
            // target A lists {c2}, giving the single pair (A,c1).
            Set<UUID> kept = target != null && target.getAccountIds().contains(accountId)
                    ? Sets.newHashSet(target.getCharacteristicIds(accountId))
                    : Set.of();
            source.getCharacteristicIds(accountId).stream()
                    .filter(characteristicId -> !kept.contains(characteristicId))
                    .forEach(characteristicId -> pairs.put(accountId, characteristicId));
        }
        return pairs;
    }
}
