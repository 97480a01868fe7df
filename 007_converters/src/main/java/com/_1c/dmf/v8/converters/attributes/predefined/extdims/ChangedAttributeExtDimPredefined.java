/*
 * Builds a conversion expression that rewrites one attribute column of a chart of accounts extra
 * dimension table. It does so for predefined rows whose value in that column differs between the
 * source predefined data and the new predefined data. The predefinedChanges pointer compares the
 * two data sets cell by cell, and getConvertCondition uses it to enable the converter only when
 * the comparison yields at least one pair. getConvertExpression then wraps the incoming expression
 * in one conditional per pair, so rows matched by no pair keep the incoming value.
 */
package com._1c.dmf.v8.converters.attributes.predefined.extdims;

import static com._1c.dmf.comparator.predicates.CommonPredicates.alwaysTrue;
import static com._1c.dmf.comparator.predicates.CommonPredicates.isEmpty;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.owner;
import static com._1c.dmf.model.expressions.Expressions.else_;
import static com._1c.dmf.model.expressions.Expressions.eq;
import static com._1c.dmf.model.expressions.Expressions.if_;
import static com._1c.dmf.model.expressions.Expressions.then;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.updatePredefinedExtDimsAllowed;
import static com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtils.predefinedCondition;

import com._1c.dmf.common.V8Objects;
import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils;
import com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtils;
import com._1c.dmf.v8.converters.parameters.predefineddata.ChartOfAccountsExtDimPredefinedData;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

public class ChangedAttributeExtDimPredefined implements IAttributeConverter {

  @Override
  public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
    // All four predicates must hold; the last one keeps the converter off when the comparison
    // below finds no differing pair, for example when either side lacks predefined data or lacks
    // the column.
    return CommonPredicates.and(
        Correlations.presentInSource(),
        owner(ChartOfAccountsExtDimUtils.isChartOfAccountsExtDims()),
        updatePredefinedExtDimsAllowed(),
        not(isEmpty(predefinedChanges()))
    );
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
    // The rewrite is layered on top of the prior conversion result, so there must be a result to
    // fall back to.
    Preconditions.checkNotNull(argument, "argument must not be null");

    // The correlated source attribute supplies the expression compared against the old value and
    // the types used to build the old constant, while the new constant is built with the target
    // attribute's types.
    IRowSourceItem fromSource = Correlations.fromSource(context, attr);
    Expression result = argument;
    for (PredefinedExtDimChanges changes : predefinedChanges().value(context, attr)) {
      // Each pass wraps the previous result as the else branch, so the last pair in the list
      // becomes the outermost test: for pairs (A1,C1) then (A2,C2) the result is if(row is A2/C2,
      // inner2, else if(row is A1/C1, inner1, else argument)). Within a matched row, the new
      // constant replaces the value only when the source value still equals the old predefined
      // value; otherwise the incoming argument is kept.
      result = if_(
          predefinedCondition(context, changes.accountPredefinedId, changes.characteristicPredefinedId),
          then(if_(
              eq(fromSource.getExpression(), PredefinedUtils.createConstant(changes.oldValue, fromSource.getTypes())),
              then(PredefinedUtils.createConstant(changes.newValue, attr.getTypes())),
              else_(argument))
          ),
          else_(result)
      );
    }
    return result;
  }

  private IParameterPointer<INewAttributeParameterHolder, IAttributeComparisonContext, List<PredefinedExtDimChanges>>
      predefinedChanges() {
    return new IParameterPointer<INewAttributeParameterHolder, IAttributeComparisonContext, List<PredefinedExtDimChanges>>() {
      @Override
      public boolean isPresent(IAttributeComparisonContext context, INewAttributeParameterHolder parametersHolder) {
        // Presence is always reported; whether there is anything to convert is decided from the
        // returned list.
        return true;
      }

      @Override
      public List<PredefinedExtDimChanges> value(IAttributeComparisonContext context, INewAttributeParameterHolder attr) {
        ChartOfAccountsExtDimPredefinedData newPredefined = ChartOfAccountsExtDimUtils
            .extDimsPredefinedData(context, attr.getOwner());
        ChartOfAccountsExtDimPredefinedData sourcePredefined = ChartOfAccountsExtDimUtils
            .extDimsPredefinedData(context, context.getRowSource());
        // Without predefined data on both the target owner and the row source, or without the
        // column on both sides, there is nothing to compare, and the empty list keeps the
        // converter disabled.
        if (newPredefined == null || sourcePredefined == null
            || !newPredefined.hasColumn(attr.getName()) || !sourcePredefined.hasColumn(attr.getName())) {
          return Collections.emptyList();
        }
        // The column is located by name separately in each data set, and each side's rows are read
        // with its own index.
        int newColumnIndex = newPredefined.getColumnIndex(attr.getName());
        int sourceColumnIndex = sourcePredefined.getColumnIndex(attr.getName());
        List<PredefinedExtDimChanges> result = Lists.newArrayList();
        // Only accounts present in both data sets are compared, so accounts that exist on one side
        // only yield no pairs.
        for (UUID accountId : newPredefined.getAccountIds()) {
          if (!sourcePredefined.getAccountIds().contains(accountId)) {
            continue;
          }
          // Source rows of this account are keyed by characteristic kind id; Guava's uniqueIndex
          // throws IllegalArgumentException if two rows share the same id.
          Map<UUID, ChartOfAccountsExtDimPredefinedData.ChartOfAccountsExtDimPredefinedDataRow>
              sourceExtDims = Maps.uniqueIndex(
              sourcePredefined.getItems(accountId),
              ChartOfAccountsExtDimPredefinedData.ChartOfAccountsExtDimPredefinedDataRow::getCharacteristicKindPredefinedId
          );
          for (ChartOfAccountsExtDimPredefinedData.ChartOfAccountsExtDimPredefinedDataRow item : newPredefined
              .getItems(accountId)) {
            if (!sourceExtDims.containsKey(item.getCharacteristicKindPredefinedId())) {
              continue;
            }
            // Values are read positionally, so with a new column index of 2 and a source index of
            // 3, data[2] of the new row is paired with data[3] of the source row that has the same
            // characteristic kind.
            Object newValue = item.getData()[newColumnIndex];
            Object oldValue = sourceExtDims.get(item.getCharacteristicKindPredefinedId())
                .getData()[sourceColumnIndex];
            // A pair with a null cell on either side is skipped, as PredefinedExtDimChanges
            // requires both values.
            if (newValue != null && oldValue != null && !V8Objects.valueEquals(newValue, oldValue)) {
              // The new value is passed before the old one, matching the constructor's parameter
              // order.
              result.add(new PredefinedExtDimChanges(accountId, item.getCharacteristicKindPredefinedId(),
                  newValue, oldValue));
            }
          }
        }
        return result;
      }
    };
  }

  /**
   * Describes one differing cell: the predefined account and characteristic kind that identify the
   * row, the value to write, and the value expected in the source.
   */
  private static class PredefinedExtDimChanges {
    private final UUID accountPredefinedId;
    private final UUID characteristicPredefinedId;
    private final Object newValue;
    private final Object oldValue;

    private PredefinedExtDimChanges(UUID accountPredefinedId,
        UUID characteristicPredefinedId, Object newValue, Object oldValue) {
      Preconditions.checkNotNull(accountPredefinedId, "accountPredefinedId must not be null");
      Preconditions
          .checkNotNull(characteristicPredefinedId, "characteristicPredefinedId must not be null");
      Preconditions.checkNotNull(newValue, "newValue must not be null");
      Preconditions.checkNotNull(oldValue, "oldValue must not be null");
      this.accountPredefinedId = accountPredefinedId;
      this.characteristicPredefinedId = characteristicPredefinedId;
      this.newValue = newValue;
      this.oldValue = oldValue;
    }

  }
}
