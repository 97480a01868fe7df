/*
 * Converts charts of characteristic types. It applies to entities carrying
 * CHART_OF_CHARACTERISTIC_TYPES that already existed as metadata objects in the old model. It then
 * checks the new version's structure with a chain of predicates and builds one row source from the
 * old metadata object. Entity-level parameters are checked with has/eq/gt, while the hasItem
 * checks look at the entity's items instead.
 */
package com._1c.dmf.v8.converters.entities;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.eq;
import static com._1c.dmf.comparator.predicates.CommonPredicates.gt;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.hasItem;
import static com._1c.dmf.comparator.predicates.CommonPredicates.if_;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.then;
import static com._1c.dmf.comparator.predicates.CommonPredicates.value;
import static com._1c.dmf.v8.converters.entities.Correlations.isNewMdObject;
import static com._1c.dmf.v8.converters.entities.Correlations.oldMdObject;
import static com._1c.dmf.v8.converters.parameters.Parameters.CHART_OF_CHARACTERISTIC_TYPES;
import static com._1c.dmf.v8.converters.parameters.Parameters.CHART_OF_CHARACTERISTIC_TYPES_TYPE;
import static com._1c.dmf.v8.converters.parameters.Parameters.CODE;
import static com._1c.dmf.v8.converters.parameters.Parameters.CODE_LENGTH;
import static com._1c.dmf.v8.converters.parameters.Parameters.CODE_TYPE;
import static com._1c.dmf.v8.converters.parameters.Parameters.DESCRIPTION;
import static com._1c.dmf.v8.converters.parameters.Parameters.DESCRIPTION_LENGTH;
import static com._1c.dmf.v8.converters.parameters.Parameters.HIERARCHICAL;
import static com._1c.dmf.v8.converters.parameters.Parameters.HIERARCHY_KIND;
import static com._1c.dmf.v8.converters.parameters.Parameters.ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.IS_NOT_FOLDER;
import static com._1c.dmf.v8.converters.parameters.Parameters.MARKED;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.PARENT;
import static com._1c.dmf.v8.converters.parameters.Parameters.ROWVERSION;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.IEntityConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.v8.converters.entities.parameterholders.ParameterHolders;
import com._1c.dmf.v8.converters.parameters.code.CodeType;
import com._1c.dmf.v8.converters.parameters.hierarchy.HierarchyKind;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * Конвертирует план видов характеристик.
 */
public class ChartOfCharacteristicTypesConverter implements IEntityConverter {
	/**
	 * Функция, применимая для всех не новых ChartOfCharacteristicTypes
	 */
	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
		// Excluding new metadata objects ensures createRowSources has an old version to read.
		return and(
				has(CHART_OF_CHARACTERISTIC_TYPES),
				not(isNewMdObject()));
	}

	/**
	 * Функция, проверяющая условия (validation rules)
	 * - MD_OBJECT_ID / present
	 * - HIERARCHICAL / present
	 * - HIERARCHICAL = true  (HIERARCHY_KIND = FOLDERS_AND_ITEMS, PARENT, IS_NOT_FOLDER)
	 * - ID, ROWVERSION, MARKED / present
	 * - CODE_TYPE = TEXT
	 * - CODE_LENGTH > 0  (CODE)
	 * - DESCRIPTION_LENGTH > 0  (DESCRIPTION)
	 * - CHART_OF_CHARACTERISTIC_TYPES_TYPE / present
	 */
	@Override
	public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
		// All checks must hold together. Hierarchy details are required only when HIERARCHICAL is
		// true, and then only the folders-and-items kind is accepted. Code and description items
		// are conditional: with CODE_LENGTH 0 no item needs CODE, while with CODE_LENGTH 9 an item
		// carrying CODE is required, and DESCRIPTION_LENGTH works the same way.
		return and(
				has(MD_OBJECT_ID),
				has(HIERARCHICAL),
				if_(eq(HIERARCHICAL, value(true)),
						then(and(
								has(HIERARCHY_KIND),
								eq(HIERARCHY_KIND, value(HierarchyKind.FOLDERS_AND_ITEMS)), //  Могут быть только папки и элементы
								hasItem(has(PARENT)),
								hasItem(has(IS_NOT_FOLDER))))
				),
				hasItem(has(ID)),
				hasItem(has(ROWVERSION)),
				hasItem(has(MARKED)),

				has(CODE_TYPE),
				eq(CODE_TYPE, value(CodeType.TEXT)),
				has(CODE_LENGTH),
				if_(gt(CODE_LENGTH, value(0)), // код проверяется только при ненулевой длине
						then(hasItem(has(CODE)))),
				has(DESCRIPTION_LENGTH),
				if_(gt(DESCRIPTION_LENGTH, value(0)), // наименование проверяется только при ненулевой длине
						then(hasItem(has(DESCRIPTION)))),

				hasItem(has(CHART_OF_CHARACTERISTIC_TYPES_TYPE))
		);
	}

	/**
	 * Создает источник строк из старой версии объекта метаданных
	 */
	@Override
	public Collection<IRowSourceParameterHolder> createRowSources(IEntityComparisonContext ctx, INewEntityParameterHolder mdObject) {
		// Uses the old metadata object, whose existence the convert condition already checked.
		return ImmutableList.of(ParameterHolders.fromEntity(oldMdObject(ctx, mdObject)));
	}
}
