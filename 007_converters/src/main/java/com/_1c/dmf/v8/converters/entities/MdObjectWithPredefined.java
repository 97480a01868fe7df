/*
 * Adds predefined-data access to a metadata table with row ids: the set of predefined GUIDs, the
 * PREDEFINED_DATA parameter and the attributes that can hold predefined values. It adds no
 * constructor checks beyond those of MdObjectWithId. initPDTable searches this holder's owner for
 * the entity whose INIT_PREDEFINED_DATA matches this object's mdObjectId, and wraps it as
 * InitPDTable.
 */
package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IEntitiesModelParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.predefineddata.PredefinedData;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Объекты метаданных вида таблица, которые поддерживают
 * механизм предопределённых данных
 */
public class MdObjectWithPredefined extends MdObjectWithId {

	/**
	 * @throws IllegalArgumentException
	 */
	public static MdObjectWithPredefined mdObjectWithPredefined(IComparisonContext context,
																IEntityParameterHolder parameterHolder) {
		return new MdObjectWithPredefined(context, parameterHolder);
	}

	/**
	 * @throws IllegalArgumentException
	 */
	protected MdObjectWithPredefined(IComparisonContext context, IEntityParameterHolder parameterHolder) {
		super(context, parameterHolder);
	}

	/**
	 * Возвращает таблицу инициализации предопределённых данных для данного объекта метаданных
	 */
	public InitPDTable initPDTable() {
		// Wrapping the found holder re-checks INIT_PREDEFINED_DATA, so a mismatched entity throws
		// IllegalArgumentException.
		return InitPDTable.initPDTable(context,
				parameterHolder.getOwner().find(context,
						Parameters.INIT_PREDEFINED_DATA, mdObjectId()));
	}

	/**
	 * GUID'ы предопределённых данных
	 */
	public Set<UUID> predefinedIds() {
		return PredefinedUtils.predefinedDataIds().value(context, parameterHolder);
	}


	/**
	 * Список атрибутов таблицы,
	 * в которых могут содержаться предопределённые данные
	 */
	public List<Attribute> canBePredefinedAttributes() {
		// Without PREDEFINED_DATA no column can hold predefined values, so an empty list is
		// returned and predefinedData() is never called.
		if (!Parameters.PREDEFINED_DATA.isPresent(context, parameterHolder)) {
			return Collections.emptyList();
		}
		// Read once outside the stream, so the parameter is not resolved again for each item.
		PredefinedData predefinedData = predefinedData();
		// Keeps the items whose name is a column of the predefined data, in item order; for
		// example, items Code, Description and Parent with columns Code and Description give those
		// two attributes.
		return parameterHolder.getItems()
				.filter(item -> predefinedData.hasColumn(item.getName()))
				.map(IAttributeParameterHolder::getAttribute)
				.collect(Collectors.toList());
	}

	public PredefinedData predefinedData() {
		// There is no presence check here; canBePredefinedAttributes guards its own call with
		// isPresent.
		return Parameters.PREDEFINED_DATA.value(context, parameterHolder);
	}
}
