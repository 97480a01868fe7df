/*
 * Supplies the value of the data exchange endpoint predefined id attribute when that attribute has
 * no counterpart in the source. The comparator uses getConvertCondition to select this converter,
 * getValidator, which accepts every attribute, and getPriority to rank it against other
 * converters. getConvertExpression then builds the value. It compares the source row's ID, turned
 * into binary, with the predefined id of this endpoint. A match keeps that id, and any other row
 * gets the null UUID in binary form.
 */
package com._1c.dmf.v8.converters.attributes.dataexchange;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.model.expressions.BinaryConstExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Constants;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils;
import com._1c.dmf.v8.converters.parameters.Parameters;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Converter calculating the new data exchange endpoint predefined id attribute.
 *
 */
public class NewDataExchangePredefinedId implements IAttributeConverter {

  @Override
  public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getConvertCondition() {
    // The attribute must carry the endpoint predefined id parameter and have no correlated source
    // attribute, so existing columns are never recomputed here.
    return CommonPredicates.and(
        CommonPredicates.has(Parameters.DATA_EXCHANGED_ENDPOINT_PREDEFINED_ID),
        CommonPredicates.not(Correlations.presentInSource())
    );
  }

  @Override
  public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
    return CommonPredicates.alwaysTrue();
  }

  @Override
  public ConverterPriority getPriority() {
    return ConverterPriority.ABSOLUTE;
  }

  @Override
  public Expression getConvertExpression(IAttributeComparisonContext context,
      @Nullable Expression argument, INewAttributeParameterHolder attr) {
    // This is the ID of the current source row, and it is still a reference expression until
    // refIdToBinary converts it.
    Expression oldId = context.getRowSource().find(context, Parameters.ID).getExpression();
    // The owner entity's THIS_ENDPOINT_ID value becomes a binary constant, so it can be compared
    // with the converted ID.
    BinaryConstExpression thisEndPointId = PredefinedUtils.predefinedIdValue(
        Parameters.THIS_ENDPOINT_ID.value(context, attr.getOwner()));
    // if(oldId = thisEndPointId, thisEndPointId,
    // binaryValue(UUID_NULL_AS_BINARY))
    return Expressions
        .if_(Expressions.eq(Expressions.refIdToBinary(oldId), thisEndPointId),
            Expressions.then(thisEndPointId),
            Expressions.else_(Expressions.binaryValue(Constants.UUID_NULL_AS_BINARY)));
  }
}
