/*
 * Turns a change in a tabular section's items-and-folders usage into a row filter.
 * getConvertCondition checks the new section, its new owner and the old row source. createFilter
 * then builds a test on the old owner's folder flag. createFilter calls find on IS_NOT_FOLDER
 * without a null check, so it depends on the condition's last clause having found that attribute
 * on the old row source's parent. The validator accepts every case.
 */
package com._1c.dmf.v8.converters.filters;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.eq;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.hasItem;
import static com._1c.dmf.comparator.predicates.CommonPredicates.newParent;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.parent;
import static com._1c.dmf.comparator.predicates.CommonPredicates.value;
import static com._1c.dmf.v8.converters.parameters.Parameters.ATTR_USAGE;
import static com._1c.dmf.v8.converters.parameters.Parameters.HIERARCHICAL;
import static com._1c.dmf.v8.converters.parameters.Parameters.HIERARCHY_KIND;
import static com._1c.dmf.v8.converters.parameters.Parameters.IS_NOT_FOLDER;
import static com._1c.dmf.v8.converters.parameters.Parameters.VT_TABLE;

import com._1c.dmf.comparator.IRowSourceComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IFilterConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.hierarchy.HierarchyKind;
import com._1c.dmf.v8.converters.parameters.hierarchy.ItemsAndFoldersUsage;

/**
 * A tabular section of an object with the «Folders and items» hierarchy whose use (ATTR_USAGE of
 * the section) changed to items only or folders only keeps only the rows of such owners. The
 * owner's folder flag is read from the old owner row through the section's parent reference.
 */
public class VtTableUsageFilter implements IFilterConverter {

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IRowSourceComparisonContext> getConvertCondition() {
        // Applies only when the usage is not FOR_BOTH and differs from the old row source's usage.
        // Old FOR_BOTH with new FOR_ITEM passes. New FOR_ITEM with old FOR_ITEM fails the
        // inequality clause, so no filter is built. The new owner must be hierarchical with the
        // FOLDERS_AND_ITEMS kind.
        return and(has(VT_TABLE),
                newParent(and(eq(HIERARCHICAL, value(true)),
                        eq(HIERARCHY_KIND, value(HierarchyKind.FOLDERS_AND_ITEMS)))),
                has(ATTR_USAGE),
                not(eq(ATTR_USAGE, value(ItemsAndFoldersUsage.FOR_BOTH))),
                not(eq(ATTR_USAGE, Correlations.rowSource(ATTR_USAGE))),
                Correlations.rowSource(parent(hasItem(has(IS_NOT_FOLDER)))));
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IRowSourceComparisonContext> getValidator() {
        return CommonPredicates.alwaysTrue();
    }

    @Override
    public BooleanExpression createFilter(IRowSourceComparisonContext context, INewEntityParameterHolder entity) {
        // The old owner is the row source's parent, the table that section rows point to through
        // their parent reference.
        IEntityParameterHolder oldOwner = context.getRowSource().getParent();
        // Joins each section row to its old owner row through the parent reference expression. It
        // then reads the owner's IS_NOT_FOLDER attribute on that joined row.
        Expression isNotFolder = Expressions.attribute(
                RowSources.reference(context.getRowSource().getParentReferenceExpression(), oldOwner.getEntity()),
                oldOwner.find(context, IS_NOT_FOLDER).getAttribute());
        // FOR_ITEM keeps rows whose owner's flag is true, that is, item owners. Any other usage
        // that reaches here keeps rows whose owner's flag is false, that is, folder owners.
        return ATTR_USAGE.value(context, entity) == ItemsAndFoldersUsage.FOR_ITEM
                ? Expressions.isTrue(isNotFolder)
                : Expressions.isFalse(isNotFolder);
    }
}
