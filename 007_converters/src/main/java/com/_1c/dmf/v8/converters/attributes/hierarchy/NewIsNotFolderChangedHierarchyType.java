/*
 * Computes the new IS_NOT_FOLDER flag for a hierarchical object whose hierarchy kind moves from
 * items only to folders and items. The convert condition picks an IS_NOT_FOLDER attribute absent
 * from the source while the source is already hierarchical. The validator demands a single boolean
 * type and checks the old and new hierarchy kinds. The convert expression counts each row's
 * children in the old data to decide the flag.
 */
package com._1c.dmf.v8.converters.attributes.hierarchy;

import com._1c.dmf.comparator.ConverterPriority;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IAttributeConverter;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.query.Queries;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.parameters.hierarchy.HierarchyKind;

import javax.annotation.Nullable;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.eq;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.owner;
import static com._1c.dmf.comparator.predicates.CommonPredicates.types;
import static com._1c.dmf.comparator.predicates.CommonPredicates.value;
import static com._1c.dmf.model.expressions.Expressions.attribute;
import static com._1c.dmf.model.expressions.Expressions.count;
import static com._1c.dmf.model.expressions.Expressions.eq;
import static com._1c.dmf.model.expressions.Expressions.refSelfToRefOne;
import static com._1c.dmf.model.expressions.Expressions.scalar;
import static com._1c.dmf.model.expressions.Expressions.toBool;
import static com._1c.dmf.model.expressions.Expressions.zero;
import static com._1c.dmf.model.query.Queries.columns;
import static com._1c.dmf.model.query.Queries.select;
import static com._1c.dmf.model.query.Queries.where;
import static com._1c.dmf.model.rowsources.RowSources.fromQuery;
import static com._1c.dmf.v8.converters.attributes.Correlations.presentInSource;
import static com._1c.dmf.v8.converters.attributes.Correlations.rowSource;
import static com._1c.dmf.v8.converters.entities.Correlations.oldMdObject;
import static com._1c.dmf.v8.converters.parameters.Parameters.HIERARCHICAL;
import static com._1c.dmf.v8.converters.parameters.Parameters.HIERARCHY_KIND;
import static com._1c.dmf.v8.converters.parameters.Parameters.ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.IS_NOT_FOLDER;
import static com._1c.dmf.v8.converters.parameters.Parameters.PARENT;

/**
 * Вид иерархии меняется с "иерархия элементов" на "иерархия групп и элементов".
 * Запись считается элементом (не папкой), если в старых данных у неё нет дочерних записей.
 */
public class NewIsNotFolderChangedHierarchyType implements IAttributeConverter {

	/**
	 * Requiring the source HIERARCHICAL flag to be true keeps this converter apart from
	 * NewIsNotFolderNewHierarchy, whose condition requires it to be false.
	 */
	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext>
			getConvertCondition() {
		return and(has(IS_NOT_FOLDER),
				not(presentInSource()),
				eq(rowSource(HIERARCHICAL), value(true))
		);
	}

	@Override
	public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext>
			getValidator() {
		// The owner must now be hierarchical with FOLDERS_AND_ITEMS while the row source kind is
		// ITEMS, so only the change from items to folders and items passes.
		return and(
				types().isSingleType(),
				types().hasType(DataTypeKind.BOOLEAN),
				eq(owner(HIERARCHICAL), value(true)),
				eq(owner(HIERARCHY_KIND), value(HierarchyKind.FOLDERS_AND_ITEMS)),
				eq(rowSource(HIERARCHY_KIND), value(HierarchyKind.ITEMS))
		);
	}

	@Override
	public ConverterPriority getPriority() {
		return ConverterPriority.ABSOLUTE;
	}

	@Override
	public Expression getConvertExpression(IAttributeComparisonContext context,
			@Nullable Expression argument,
			INewAttributeParameterHolder attr) {
		// Resolves the old metadata object that matches the new attribute's owner; its entity is
		// the table scanned for children.
		IOldEntityParameterHolder oldReference = oldMdObject(context, attr.getOwner());
		FromEntityReference oldReferenceSource = RowSources.fromEntity(oldReference.getEntity());
		// Builds a scalar subquery that counts old rows whose PARENT equals the current row's ID,
		// wrapped by refSelfToRefOne before the comparison, and makes the flag true only when that
		// count is zero. For example, a row named as parent by three old rows gets a count of 3,
		// so the flag is false and the row becomes a folder, while a row with no children gets
		// true.
		return toBool(
				eq(
						scalar(fromQuery(select(
								columns(Queries.column("childCount", count())),
								oldReferenceSource,
								where(
										eq(
												attribute(
														oldReferenceSource,
														oldReference.find(context, PARENT).getAttribute()
												),
												refSelfToRefOne(context.getRowSource().find(context, ID).getExpression())
										)
								)
						))),
						zero()
				)
		);
	}

}
