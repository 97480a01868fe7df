/*
 * Builds a conversion expression for an attribute carrying the IS_METADATA parameter on a chart of
 * accounts extra dimension table. It covers predefined account and characteristic pairs that exist
 * on only one side of the new and source predefined data. The isMetadataChangedPredefined pointer
 * marks pairs found only in the new data as true and pairs found only in the source as false, and
 * getConvertCondition enables the converter only when it yields at least one pair.
 * getConvertExpression chains one conditional per pair over the incoming expression, so unmatched
 * rows keep the incoming value.
 */
package com._1c.dmf.v8.converters.attributes.predefined.extdims;

import static com._1c.dmf.comparator.predicates.CommonPredicates.alwaysTrue;
import static com._1c.dmf.comparator.predicates.CommonPredicates.isEmpty;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.owner;
import static com._1c.dmf.model.expressions.Expressions.boolValue;
import static com._1c.dmf.model.expressions.Expressions.else_;
import static com._1c.dmf.model.expressions.Expressions.if_;
import static com._1c.dmf.model.expressions.Expressions.then;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.updatePredefinedExtDimsAllowed;
import static com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtils.predefinedCondition;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils;
import com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtils;
import com._1c.dmf.v8.converters.entities.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.ChartOfAccountsExtDimPredefinedData;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

public class ExtDimIsMetadataChanged implements IAttributeConverter {
  @Override
  public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
    // All four predicates must hold; the last one keeps the converter off when no account and
    // characteristic pair differs.
    return CommonPredicates.and(
        CommonPredicates.has(Parameters.IS_METADATA),
        owner(ChartOfAccountsExtDimUtils.isChartOfAccountsExtDims()),
        updatePredefinedExtDimsAllowed(),
        not(isEmpty(isMetadataChangedPredefined())));
  }

  @Override
  public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
    return alwaysTrue();
  }

  @Override
  public ConverterPriority getPriority() {
    return ConverterPriority.SECONDARY;
  }

  @Override
  public Expression getConvertExpression(IAttributeComparisonContext context, @Nullable Expression argument,
      INewAttributeParameterHolder attr) {
    // The conditionals fall back to the prior conversion result, so one must be supplied.
    Preconditions.checkNotNull(argument, "argument must not be null");
    Expression result = argument;
    // Each pass nests the previous result as the else branch, so a pair added later to the set is
    // tested first; ImmutableSet keeps insertion order, so pairs marked false by the second loop
    // in value sit outside those marked true.
    for (IsMetadataChanges isMetadataChanges : isMetadataChangedPredefined().value(context, attr)) {
      result = if_(predefinedCondition(context, isMetadataChanges.accountId, isMetadataChanges.characteristicId),
          then(boolValue(isMetadataChanges.newValue)), else_(result));
    }
    return result;
  }

  private IParameterPointer<INewAttributeParameterHolder, IAttributeComparisonContext, Set<IsMetadataChanges>>
      isMetadataChangedPredefined() {
    return new IParameterPointer<INewAttributeParameterHolder, IAttributeComparisonContext, Set<IsMetadataChanges>>() {
      @Override
      public boolean isPresent(IAttributeComparisonContext context, INewAttributeParameterHolder parametersHolder) {
        return true;
      }

      @Override
      public Set<IsMetadataChanges> value(IAttributeComparisonContext context, INewAttributeParameterHolder extDim) {
        ImmutableSet.Builder<IsMetadataChanges> result = ImmutableSet.builder();
        // New data comes from the owner of this attribute and source data from the context; either
        // may be null, and each null case is handled below.
        ChartOfAccountsExtDimPredefinedData newExtDimsPredefined = ChartOfAccountsExtDimUtils
            .extDimsPredefinedData(context, extDim.getOwner());
        ChartOfAccountsExtDimPredefinedData sourceExtDimsPredefined = ChartOfAccountsExtDimUtils
            .sourceExtDimsPredefinedData(context);
        if (newExtDimsPredefined != null) {
          // The old chart is found through the owner's parent; when it has no counterpart, the old
          // account id set is empty and no pair is marked true.
          IOldEntityParameterHolder oldChart = Correlations.oldMdObjectOrNull(context, extDim.getOwner().getParent());
          Set<UUID> oldAccountIds = oldChart != null
              ? PredefinedUtils.predefinedDataIds().value(context, oldChart)
              : Collections.emptySet();
          // Only accounts predefined in the old chart that also appear in the new extra dimension
          // data are considered, so an account that first appears in the new data gets no true
          // pairs.
          for (UUID accPredefinedId : Sets.intersection(oldAccountIds, newExtDimsPredefined.getAccountIds())) {
            // If the source knows this account, only characteristics absent from its source list
            // are marked true; otherwise every characteristic of the account is. For example, new
            // {X,Y} and source {Y,Z} give (A,X,true) here and (A,Z,false) in the loop below.
            if (sourceExtDimsPredefined != null && sourceExtDimsPredefined.getAccountIds().contains(accPredefinedId)) {
              Set<UUID> sourceCharIds = Sets.newHashSet(sourceExtDimsPredefined.getCharacteristicIds(accPredefinedId));
              result.addAll(newExtDimsPredefined.getCharacteristicIds(accPredefinedId).stream()
                  .filter(charPredefinedId -> !sourceCharIds.contains(charPredefinedId))
                  .map(charPredefinedId -> new IsMetadataChanges(accPredefinedId, charPredefinedId, true)).iterator());
            } else {
              result.addAll(newExtDimsPredefined.getCharacteristicIds(accPredefinedId).stream()
                  .map(charPredefinedId -> new IsMetadataChanges(accPredefinedId, charPredefinedId, true)).iterator());
            }
          }
        }
        // Unlike the loop above, this loop does not consult the old chart. Characteristics the
        // source has but the new data lacks are marked false, and when the new data is null or
        // lacks the account, every source characteristic of that account is marked false.
        if (sourceExtDimsPredefined != null) {
          for (UUID accPredefinedId : sourceExtDimsPredefined.getAccountIds()) {
            if (newExtDimsPredefined != null && newExtDimsPredefined.getAccountIds().contains(accPredefinedId)) {
              result.addAll(Sets.difference(Sets.newHashSet(sourceExtDimsPredefined.getCharacteristicIds(accPredefinedId)),
                  Sets.newHashSet(newExtDimsPredefined.getCharacteristicIds(accPredefinedId)))
                  .stream()
                  .map(charPredefinedId -> new IsMetadataChanges(accPredefinedId, charPredefinedId, false))
                  .iterator());
            } else {
              result.addAll(sourceExtDimsPredefined.getCharacteristicIds(accPredefinedId).stream()
                  .map(charPredefinedId -> new IsMetadataChanges(accPredefinedId, charPredefinedId, false)).iterator());
            }
          }
        }
        return result.build();
      }
    };
  }

  /**
   * Holds one account and characteristic pair, together with the boolean the expression writes for
   * rows of that pair.
   */
  private static class IsMetadataChanges {
    private final UUID accountId;
    private final UUID characteristicId;
    private final boolean newValue;

    private IsMetadataChanges(UUID accountId, UUID characteristicId, boolean newValue) {
      Preconditions.checkNotNull(accountId, "accountId must not be null");
      Preconditions.checkNotNull(characteristicId, "characteristicId must not be null");
      this.accountId = accountId;
      this.characteristicId = characteristicId;
      this.newValue = newValue;
    }
  }
}
