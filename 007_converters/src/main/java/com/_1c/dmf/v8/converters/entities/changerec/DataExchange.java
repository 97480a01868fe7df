/*
 * Wraps a data-exchange entity, which must carry DATA_EXCHANGED_ENDPOINT. It supplies what
 * newChangesForDataExchange needs: the node id for the endpoint column and the old-table join,
 * predefinedId for the comparison with the current node, and that node's id as a binary constant.
 */
package com._1c.dmf.v8.converters.entities.changerec;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.expressions.BinaryConstExpression;
import com._1c.dmf.v8.converters.entities.MdObjectWithId;
import com.google.common.base.Preconditions;

import java.util.UUID;

import static com._1c.dmf.common.ReferenceIdHelper.referenceIdToByteArray;
import static com._1c.dmf.model.expressions.Expressions.binaryValue;
import static com._1c.dmf.v8.converters.parameters.Parameters.DATA_EXCHANGED_ENDPOINT;
import static com._1c.dmf.v8.converters.parameters.Parameters.DATA_EXCHANGED_ENDPOINT_PREDEFINED_ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.THIS_ENDPOINT_ID;

public class DataExchange extends MdObjectWithId
{
	public DataExchange(IComparisonContext context, IEntityParameterHolder parameterHolder)
	{
		super(context, parameterHolder);
		// Throws IllegalArgumentException when the parameter is absent, so ChangeRec.dataExchanges
		// fails on any exchange entity without it.
		Preconditions.checkArgument(DATA_EXCHANGED_ENDPOINT.isPresent(context, parameterHolder),
			"entity \"%s\" must have DATA_EXCHANGED_ENDPOINT (%s) parameter",
			parameterHolder, DATA_EXCHANGED_ENDPOINT);
	}

	@Override
	public Attribute id()
	{
		return parameterHolder.find(context, ID).getAttribute();
	}

	/**
	 * Атрибут предопределенного id узла которым обменивается РО, если он есть, иначе атрибут id.
	 */
	@Override
	public Attribute predefinedId()
	{
		// tryFind returns null when the parameter is absent, and the plain ID attribute is used
		// instead, so the comparison with the current node always has an attribute.
		IAttributeParameterHolder predefinedId = parameterHolder.tryFind(context, DATA_EXCHANGED_ENDPOINT_PREDEFINED_ID);
		return predefinedId != null ? predefinedId.getAttribute()
			: parameterHolder.find(context, ID).getAttribute();
	}

	public UUID thisEndpointId()
	{
		return THIS_ENDPOINT_ID.value(context, parameterHolder);
	}

	public BinaryConstExpression thisEndpointIdExpression()
	{
		// The UUID is turned into bytes so it can be compared as a binary constant with the node
		// attribute in the query.
		return binaryValue(referenceIdToByteArray(thisEndpointId()));
	}
}
