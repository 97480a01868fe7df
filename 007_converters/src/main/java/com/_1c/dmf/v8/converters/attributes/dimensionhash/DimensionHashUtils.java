/*
 * Helpers shared by the dimension hash converters. They select register dimensions, decide whether
 * a hash must be rebuilt, and build ordered expressions for extension dimensions. Each selector is
 * generic over the item type, so the same filter runs on the new entity's attributes and on source
 * items. Source items are reached by casting the comparison context's row source. The *Changed
 * predicates collect both sides into lists and pass them to dimensionHashChanged, which compares
 * them by position.
 */
package com._1c.dmf.v8.converters.attributes.dimensionhash;

import com._1c.dmf.common.StreamUtils;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.IRowSourceComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterHolderWithItems;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Constants;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.entities.accounting.Correspondence;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility class for DimensionHash types.
 *
 */
public final class DimensionHashUtils {

  /**
   * All members are static, so the class is never instantiated.
   */
  private DimensionHashUtils() {

  }

  public static IPredicate<INewAttributeParameterHolder, IAttributeComparisonContext>
      accntRegDimensionHashChanged() {
    // Both lists are filtered with the hash attribute's own correspondence, so only dimensions of
    // that correspondence, or with none, are compared.
    return (context, attribute) ->
        dimensionHashChanged(context, attribute,
            accntRegDimensions(
                context,
                (IParameterHolderWithItems<IAttributeParameterHolder>) attribute.getOwner(),
                Correspondence.getCorrespondence(context, attribute)).collect(Collectors.toList()),
            accntRegDimensions(
                context,
                (IParameterHolderWithItems<IRowSourceItem>) context.getRowSource(),
                Correspondence.getCorrespondence(context, attribute)).collect(Collectors.toList()));
  }

  public static IPredicate<INewAttributeParameterHolder, IAttributeComparisonContext>
      accntRegExtDimensionHashChanged() {
    // On both sides kinds are placed before values, so positions line up kind with kind and value
    // with value whenever the counts match.
    return (context, attribute) ->
        dimensionHashChanged(context, attribute,
            Stream.concat(extDimensionsKinds(
                context, (IParameterHolderWithItems<IAttributeParameterHolder>) attribute.getOwner(),
                Correspondence.getCorrespondence(context, attribute)),
                extDimensionsValues(
                    context, (IParameterHolderWithItems<IAttributeParameterHolder>) attribute.getOwner(),
                    Correspondence.getCorrespondence(context, attribute)))
                .collect(Collectors.toList()),
            Stream.concat(extDimensionsKinds(
                context, (IParameterHolderWithItems<IRowSourceItem>) context.getRowSource(),
                Correspondence.getCorrespondence(context, attribute)),
                extDimensionsValues(
                    context, (IParameterHolderWithItems<IRowSourceItem>) context.getRowSource(),
                    Correspondence.getCorrespondence(context, attribute)))
                .collect(Collectors.toList()));
  }

  public static IPredicate<INewAttributeParameterHolder, IAttributeComparisonContext>
      accumRegDimensionHashChanged() {
    return (context, attribute) ->
        dimensionHashChanged(context, attribute,
            accumnRegHashedDimensions(
                context,
                (IParameterHolderWithItems<IAttributeParameterHolder>) attribute.getOwner()),
            accumnRegHashedDimensions(
                context,
                (IParameterHolderWithItems<IRowSourceItem>) context.getRowSource()));
  }

  /**
   * Returns true for a hash attribute with no correlated source attribute, so a new hash is always
   * built. Otherwise it pairs source and new dimensions by position. A pair with a null side
   * counts as a change, and so does a pair where the source expression differs from the new
   * dimension's converted expression.
   */
  public static boolean dimensionHashChanged(
      IAttributeComparisonContext context,
      INewAttributeParameterHolder attribute,
      List<IAttributeParameterHolder> entityDimensions,
      List<IRowSourceItem> sourceDimensions) {
    if (Correlations.fromSourceOrNull(context, attribute) == null) {
      return true;
    }

    // compare source expressions with converted expressions of the new dimensions
    return StreamUtils.zip(sourceDimensions, entityDimensions)
        .anyMatch(pair ->
            // if rows is not the same then nothing to compare
            pair.getFirst() == null || pair.getSecond() == null
                // if one of them has changed then hash changed
                || !pair.getFirst().getExpression().equals(
                    context.getConvertExpression(pair.getSecond().getAttribute())));
  }

  /**
   * Keeps items that are both accumulation register dimensions and marked hashed, in the entity's
   * item order.
   */
  public static <T extends IParametersHolder> List<T> accumnRegHashedDimensions(
      IComparisonContext context, IParameterHolderWithItems<T> entity) {
    return entity.getItems()
        .filter(a -> isHashedDimension(context, a))
        .collect(Collectors.toList());
  }

  public static boolean isHashedDimension(
      IComparisonContext context, IParametersHolder parametersHolder) {
    return Parameters.ACCUM_REG_DIMENSION.isPresent(context, parametersHolder)
        && Parameters.DIMENSION_HASHED.isPresent(context, parametersHolder);
  }

  /**
   * Keeps accounting register dimensions whose correspondence is null or equal to the given one.
   * Objects.equals also lets the given correspondence itself be null.
   */
  public static <T extends IParametersHolder> Stream<? extends T> accntRegDimensions(
      IRowSourceComparisonContext context,
      IParameterHolderWithItems<T> accntReg,
      Correspondence correspondence) {
    return accntReg.getItems()
      .filter(item -> Parameters.ACCNT_REG_DIMENSION.isPresent(context, item))
      .filter(item -> Correspondence.getCorrespondence(context, item) == null
          || Objects.equals(correspondence, Correspondence.getCorrespondence(context, item)));
  }

  /**
   * An item without a correspondence is kept only when the given correspondence is also null;
   * accntRegDimensions keeps such items always.
   */
  public static <T extends IParametersHolder> Stream<? extends T> extDimensionsKinds(
      IRowSourceComparisonContext context,
      IParameterHolderWithItems<T> accntReg,
      Correspondence correspondence) {
    return accntReg.getItems()
        .filter(item -> Parameters.ACCNT_REG_EXT_DIMENSION_IN_ACTION_KIND.isPresent(context, item))
        .filter(item -> Objects.equals(
            correspondence, Correspondence.getCorrespondence(context, item)));
  }

  /**
   * Filters the same way as extDimensionsKinds, so kinds and values come from the same
   * correspondence in the same item order.
   */
  public static <T extends IParametersHolder> Stream<? extends T> extDimensionsValues(
      IRowSourceComparisonContext context,
      IParameterHolderWithItems<T> accntReg,
      Correspondence correspondence) {
    return accntReg.getItems()
        .filter(item ->
            Parameters.ACCNT_REG_EXT_DIMENSION_IN_ACTION_VALUE.isPresent(context, item))
        .filter(item -> Objects.equals(
            correspondence, Correspondence.getCorrespondence(context, item)));
  }

  /**
   * Returns one expression per extension dimension kind. The k-th expression yields the value
   * whose kind ranks k-th, with null kinds before non-null ones and non-null kinds ascending. For
   * example, with kinds K2, K1, K3 where K1<K2<K3, the slots give v1, v0, v2.
   */
  public static Stream<Expression> extDimensionsForHash(
      IAttributeComparisonContext context,
      INewAttributeParameterHolder extDimHashAttribute,
      Correspondence correspondence
  ) {
    Expression[] kinds = extDimensionsKinds(
        context, (IParameterHolderWithItems<IAttributeParameterHolder>) extDimHashAttribute.getOwner(),
        correspondence)
        .map(item -> context.getConvertExpression(item.getAttribute()))
        .toArray(Expression[]::new);

    Expression[] values = extDimensionsValues(
        context, (IParameterHolderWithItems<IAttributeParameterHolder>) extDimHashAttribute.getOwner(),
        correspondence)
        .map(item -> context.getConvertExpression(item.getAttribute()))
        .toArray(Expression[]::new);

    // if such dimension is not present create source expressions for it
    if (kinds.length == 0) {
      // Kinds and values are both re-read from the row source, so they still pair by index. values
      // must hold at least as many entries as kinds.
      kinds = extDimensionsKinds(
          context, (IParameterHolderWithItems<IRowSourceItem>) context.getRowSource(), correspondence)
          .map(IRowSourceItem::getExpression)
          .toArray(Expression[]::new);

      values = extDimensionsValues(
          context, (IParameterHolderWithItems<IRowSourceItem>) context.getRowSource(), correspondence)
          .map(IRowSourceItem::getExpression)
          .toArray(Expression[]::new);
    }

    // Zero kinds on both sides give an empty stream, so no extension dimension enters the hash.
    List<Expression> result = Lists.newArrayListWithCapacity(kinds.length);

    // create expression for every possible extension dimension
    for (int extDimIndex = 0; extDimIndex < kinds.length; extDimIndex++) {
      // by default dimension value is the last one
      Expression extDimExpression = values[kinds.length - 1];

      // test every other dimension
      for (int i = 0; i < kinds.length - 1; i++) {
        // i-th value is taken if exactly extDimIndex other dimension kinds
        // are null or less than a non-null i-th kind
        Expression ltCount = Expressions.integerValue(0);

        // ltCount is a sum of one conditional 0-or-1 term for each other kind. A null i-th kind
        // always yields 0.
        for (int j = 0; j < kinds.length; j++) {
          if (j == i) {
            continue;
          }

          // `1` if i-th kind is not null and j-th kind is null or less than it
          ltCount = Expressions.plus(
              ltCount,
              Expressions.if_(
                  Expressions.and(
                      Expressions.not(Expressions.isNull(kinds[i])),
                      Expressions.or(
                          Expressions.isNull(kinds[j]),
                          Expressions.lt(kinds[j], kinds[i]))
                  ),
                  Expressions.then(Expressions.integerValue(1)),
                  Expressions.else_(Expressions.integerValue(0))));
        }

        // Each wrap puts a later i outside the earlier ones, so when several values share a count,
        // the highest index below the last wins. If none matches, the last value is used. In the
        // example, slot 0 matches i=1 and slot 2 falls back to v2.
        extDimExpression = Expressions.if_(
            Expressions.eq(ltCount, Expressions.integerValue(extDimIndex)),
            Expressions.then(values[i]),
            Expressions.else_(extDimExpression));
      }

      result.add(extDimExpression);
    }

    return result.stream();
  }

  /**
   * A flag present but equal to UUID_NULL counts as unflagged, so the converters put that
   * dimension in the first group.
   */
  public static boolean hasAccountingFlag(
      IRowSourceComparisonContext context, IParametersHolder dimension) {
    return Parameters.ACCOUNTING_FLAG.isPresent(context, dimension)
        && !Parameters.ACCOUNTING_FLAG.value(context, dimension).equals(Constants.UUID_NULL);
  }

}
