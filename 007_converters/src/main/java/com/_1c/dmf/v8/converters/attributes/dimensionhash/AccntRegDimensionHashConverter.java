/*
 * Rebuilds an accounting register's DimensionHash attribute when its dimensions, or their
 * converted expressions, no longer match the source. The conversion condition requires three
 * things: the owner is an accounting register, the attribute carries the hash parameter, and
 * DimensionHashUtils reports a change. The validator requires a single numeric type and at least
 * one register dimension on the owner. It also requires a source hash attribute whenever a source
 * counterpart is correlated. getConvertExpression hashes the converted expressions of the owner's
 * dimensions that belong to the attribute's correspondence.
 */
package com._1c.dmf.v8.converters.attributes.dimensionhash;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IParameterHolderWithItems;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.entities.accounting.Correspondence;
import com._1c.dmf.v8.converters.parameters.Parameters;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Converter for <code>AccountingRegister.DimensionHash</code> attribute.
 *
 */
public class AccntRegDimensionHashConverter implements IAttributeConverter {

  @Override
  public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext>
      getConvertCondition() {
    return CommonPredicates.and(
        CommonPredicates.owner(CommonPredicates.has(Parameters.ACCNT_REG)),
        CommonPredicates.has(Parameters.DIMENSION_HASH),
        DimensionHashUtils.accntRegDimensionHashChanged());
  }

  @Override
  public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext>
      getValidator() {
    // The if_ applies the source hash check only when a correlated source attribute exists, so a
    // brand-new hash attribute passes without it.
    return CommonPredicates.and(
        CommonPredicates.types().isSingleType(),
        CommonPredicates.types().hasType(DataTypeKind.NUMERIC),
        CommonPredicates.owner(CommonPredicates
            .hasItem(CommonPredicates.has(Parameters.ACCNT_REG_DIMENSION))),
        CommonPredicates.if_(
            Correlations.presentInSource(),
            CommonPredicates.then(Correlations.fromSource(
                CommonPredicates.has(Parameters.DIMENSION_HASH))))
    );
  }


  @Override
  public ConverterPriority getPriority() {
    return ConverterPriority.SECONDARY;
  }

  @Override
  public Expression getConvertExpression(IAttributeComparisonContext context,
      @Nullable Expression argument, INewAttributeParameterHolder attr) {
    // The hash attribute's correspondence selects the dimensions. Dimensions whose own
    // correspondence is null are always kept, and dimensions with another correspondence are
    // dropped.
    Correspondence correspondence = Correspondence.getCorrespondence(context, attr);
    // Order matters to the hash: unflagged dimensions come first, then flagged ones, each group in
    // item order. For example, items A (flagged), B, C give B, C, A. accntRegDimensions is called
    // twice because a stream can be consumed only once. Every entry is marked false in
    // dimHashInfo.
    return Expressions.dimensionsHash(Stream
        .concat(
            // First non-accounting flag dimensions
            DimensionHashUtils.accntRegDimensions(context,
                (IParameterHolderWithItems<IAttributeParameterHolder>) attr.getOwner(), correspondence)
                .filter(dim -> !DimensionHashUtils.hasAccountingFlag(context, dim)),
            // Then accounting flag dimensions
            DimensionHashUtils.accntRegDimensions(context,
                (IParameterHolderWithItems<IAttributeParameterHolder>) attr.getOwner(), correspondence)
                .filter(dim -> DimensionHashUtils.hasAccountingFlag(context, dim)))
        .map(dim -> context.getConvertExpression(dim.getAttribute()))
        .map(expression -> Expressions.dimHashInfo(expression, false))
        .collect(Collectors.toList()));
  }

}
