/*
 * Wraps an entity parameter holder for a table that initializes predefined data, and rejects any
 * holder without the INIT_PREDEFINED_DATA parameter. The constructor is private, so the static
 * factory is the only way to build one. Once built, it exposes the attribute that flags whether
 * predefined data was initialized. It also returns the metadata object whose predefined rows this
 * table serves, wrapped as MdObjectWithPredefined.
 */
package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.v8.converters.entities.initpredefineddata.InitPredefinedDataUtils;
import com._1c.dmf.v8.converters.parameters.Parameters;

import static com.google.common.base.Preconditions.checkArgument;

public class InitPDTable extends EntityWrapper {

	/**
	 * @throws IllegalArgumentException
	 */
	public static InitPDTable initPDTable(IComparisonContext context, IEntityParameterHolder parameterHolder) {
		return new InitPDTable(context, parameterHolder);
	}

	/**
	 * @throws IllegalArgumentException
	 */
	private InitPDTable(IComparisonContext context, IEntityParameterHolder parameterHolder) {
		super(context, parameterHolder);
		// The check runs once here, so accessors can assume the parameter is present; a missing
		// parameter throws IllegalArgumentException naming the holder and the pointer.
		checkArgument(Parameters.INIT_PREDEFINED_DATA.isPresent(context, parameterHolder),
				"entity \"%s\" must have INIT_PREDEFINED_DATA (%s) parameter",
				parameterHolder, Parameters.INIT_PREDEFINED_DATA);
	}

	/**
	 * Возвращает атрибут признака инициализации предопределённых данных
	 */
	public Attribute pdInitialized() {
		// PREDEFINED_DATA_INITIALIZED is not checked in the constructor, so whether it is present
		// rests on find.
		return parameterHolder.<IAttributeParameterHolder>find(context, Parameters.PREDEFINED_DATA_INITIALIZED).getAttribute();
	}

	/**
	 * Возвращает объект метаданных для таблицы инициализации предопределённых данных
	 */
	public MdObjectWithPredefined mdObject() {
		// The holder returned by InitPredefinedDataUtils goes through the MdObjectWithPredefined
		// factory, whose inherited checks for MD_OBJECT_ID and ID can throw
		// IllegalArgumentException.
		return MdObjectWithPredefined.mdObjectWithPredefined(context,
				InitPredefinedDataUtils.mdObject(context, parameterHolder));
	}
}
