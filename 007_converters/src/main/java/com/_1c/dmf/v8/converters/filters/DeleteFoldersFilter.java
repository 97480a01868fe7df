/*
 * Implements IFilterConverter: getConvertCondition decides whether the filter applies to a new
 * entity and its row source, getValidator accepts every case, and createFilter builds the boolean
 * row filter.
 */
package com._1c.dmf.v8.converters.filters;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.eq;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.hasItem;
import static com._1c.dmf.comparator.predicates.CommonPredicates.value;
import static com._1c.dmf.v8.converters.parameters.Parameters.HIERARCHICAL;
import static com._1c.dmf.v8.converters.parameters.Parameters.HIERARCHY_KIND;
import static com._1c.dmf.v8.converters.parameters.Parameters.IS_NOT_FOLDER;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_ID;

import com._1c.dmf.comparator.IRowSourceComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IFilterConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.v8.converters.attributes.Correlations;
import com._1c.dmf.v8.converters.parameters.hierarchy.HierarchyKind;

/**
 * When an object with the «Folders and items» hierarchy stops being hierarchical, its folders are
 * not migrated (DeletedFoldersControl reports them): only the rows whose IS_NOT_FOLDER is true stay.
 */
public class DeleteFoldersFilter implements IFilterConverter {

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IRowSourceComparisonContext> getConvertCondition() {
        // The condition needs MD_OBJECT_ID on the entity, HIERARCHICAL false on the target and
        // true on the row source, and FOLDERS_AND_ITEMS as the source's hierarchy kind. An object
        // that stays hierarchical, or that had only items, therefore gets no filter.
        // hasItem(has(IS_NOT_FOLDER)) requires a row-source item that carries IS_NOT_FOLDER.
        return and(has(MD_OBJECT_ID),
                eq(HIERARCHICAL, value(false)),
                Correlations.rowSource(and(eq(HIERARCHICAL, value(true)),
                        eq(HIERARCHY_KIND, value(HierarchyKind.FOLDERS_AND_ITEMS)),
                        hasItem(has(IS_NOT_FOLDER)))));
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IRowSourceComparisonContext> getValidator() {
        return CommonPredicates.alwaysTrue();
    }

    @Override
    public BooleanExpression createFilter(IRowSourceComparisonContext context, INewEntityParameterHolder entity) {
        // find resolves the IS_NOT_FOLDER item of the row source, whose presence the convert
        // condition already checked, and the filter keeps rows where that expression is true.
        return Expressions.isTrue(context.getRowSource().find(context, IS_NOT_FOLDER).getExpression());
    }
}
