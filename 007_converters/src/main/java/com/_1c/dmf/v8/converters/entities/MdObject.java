/*
 * Wraps an entity parameter holder for a metadata object and guarantees at construction that the
 * MD_OBJECT_ID parameter is present. mdObjectId reads the UUID through that same parameter
 * pointer, and subclass constructors add their own checks after this one.
 */
package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.v8.converters.parameters.Parameters;

import java.util.UUID;

import static com.google.common.base.Preconditions.checkArgument;

public class MdObject extends EntityWrapper {

	/**
	 * @throws IllegalArgumentException
	 */
	public static MdObject mdObject(IComparisonContext context, IEntityParameterHolder parameterHolder) {
		return new MdObject(context, parameterHolder);
	}

	/**
	 * @throws IllegalArgumentException
	 */
	protected MdObject(IComparisonContext context, IEntityParameterHolder parameterHolder) {
		super(context, parameterHolder);
		// Subclass constructors call this first, so a holder lacking MD_OBJECT_ID fails here
		// before any subclass check runs.
		checkArgument(Parameters.MD_OBJECT_ID.isPresent(context, parameterHolder),
				"entity \"%s\" must have MD_OBJECT_ID (%s) parameter",
				parameterHolder, Parameters.MD_OBJECT_ID);
	}

	/**
	 * Возвращает идентификатор объекта метаданных
	 */
	public UUID mdObjectId() {
		return Parameters.MD_OBJECT_ID.value(context, parameterHolder);
	}
}
