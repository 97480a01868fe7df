/*
 * Wraps an entity that carries the CHANGE_REC parameter and exposes what the change-registration
 * queries need: the id of the metadata object it records changes for, the data-exchange entities
 * tied to it, and its endpoint, message-number and id attributes. Instances come from the static
 * factory. The constructor rejects holders without CHANGE_REC, so every accessor can read that
 * parameter without its own presence check.
 */
package com._1c.dmf.v8.converters.entities.changerec;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IEntitiesModelParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.v8.converters.entities.EntityWrapper;
import com._1c.dmf.v8.converters.parameters.changerec.DataExchanges;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import static com._1c.dmf.v8.converters.parameters.Parameters.CHANGE_REC;
import static com._1c.dmf.v8.converters.parameters.Parameters.DATA_EXCHANGES;
import static com._1c.dmf.v8.converters.parameters.Parameters.ENDPOINT;
import static com._1c.dmf.v8.converters.parameters.Parameters.ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.MESSAGE_NUMBER;

public class ChangeRec extends EntityWrapper
{
	public static ChangeRec changeRec(IComparisonContext context, IEntityParameterHolder parameterHolder)
	{
		return new ChangeRec(context, parameterHolder);
	}

	private ChangeRec(IComparisonContext context, IEntityParameterHolder parameterHolder)
	{
		super(context, parameterHolder);
		// Throws IllegalArgumentException for an entity without CHANGE_REC, with a message that
		// names the holder and the parameter.
		Preconditions.checkArgument(CHANGE_REC.isPresent(context, parameterHolder),
			"entity \"%s\" must have CHANGE_REC (%s) parameter",
			parameterHolder, CHANGE_REC);
	}

	public UUID mdObjectId()
	{
		// The CHANGE_REC value is the id of the metadata object whose changes this table records.
		// ChangeRecUtils.mdObject uses the same value as the MD_OBJECT_ID key to find that object.
		return CHANGE_REC.value(context, parameterHolder);
	}

	public List<DataExchange> dataExchanges()
	{
		// Each exchange listed in DATA_EXCHANGES is resolved by its id to an entity of the same
		// owning model and wrapped as a DataExchange. That constructor fails for an entity without
		// DATA_EXCHANGED_ENDPOINT. The result keeps the order of the list.
		return DATA_EXCHANGES.value(context, parameterHolder)
			.getExchanges().stream()
			.map(DataExchanges.DataExchangeInfo::getId)
			.map(id -> new DataExchange(context,
				parameterHolder.getOwner().find(context, MD_OBJECT_ID, id)))
			.collect(Collectors.toList());
	}

	public Attribute endpoint()
	{
		// Uses find rather than tryFind, so ENDPOINT is expected to exist; ChangeRecConverter's
		// validator checks for it.
		return parameterHolder.find(context, ENDPOINT).getAttribute();
	}

	public Attribute messageNumber()
	{
		return parameterHolder.find(context, MESSAGE_NUMBER).getAttribute();
	}

	public Attribute id()
	{
		return parameterHolder.find(context, ID).getAttribute();
	}
}
