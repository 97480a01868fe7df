/*
 * Finds the old rows marked as folders when an object switches from a FOLDERS_AND_ITEMS hierarchy
 * to none. The convert condition compares HIERARCHICAL on the new object with HIERARCHICAL and
 * HIERARCHY_KIND on the old one. The validator then requires the object code and id and an old
 * IS_NOT_FOLDER item. createControl filters the old table by that item and reports each matching
 * refSelf as FOLDER_DELETED.
 */
package com._1c.dmf.v8.converters.controls;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.eq;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.hasItem;
import static com._1c.dmf.comparator.predicates.CommonPredicates.value;
import static com._1c.dmf.model.expressions.Expressions.attribute;
import static com._1c.dmf.model.expressions.Expressions.isFalse;
import static com._1c.dmf.model.query.Queries.column;
import static com._1c.dmf.model.query.Queries.columns;
import static com._1c.dmf.model.query.Queries.from;
import static com._1c.dmf.model.query.Queries.select;
import static com._1c.dmf.model.query.Queries.where;
import static com._1c.dmf.v8.converters.entities.Correlations.oldMdObject;
import static com._1c.dmf.v8.converters.parameters.Parameters.HIERARCHICAL;
import static com._1c.dmf.v8.converters.parameters.Parameters.HIERARCHY_KIND;
import static com._1c.dmf.v8.converters.parameters.Parameters.IS_NOT_FOLDER;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_CODE;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_ID;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.predicates.IControlConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.model.rowsources.EntityReference;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.entities.ControlHelper;
import com._1c.dmf.v8.converters.parameters.hierarchy.HierarchyKind;

/**
 * Конвертер для контроля удаления групп при отключении иерархии «Группы и элементы» у объекта метаданных.
 */
public class DeletedFoldersControl implements IControlConverter
{
    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition()
    {
        // Only one transition matches: old HIERARCHICAL true with FOLDERS_AND_ITEMS, and new
        // HIERARCHICAL false. Old true with any other HIERARCHY_KIND does not match, and neither
        // does a new object that stays hierarchical.
        return and(has(MD_OBJECT_ID),
            eq(HIERARCHICAL, value(false)),
            oldMdObject(and(eq(HIERARCHICAL, value(true)), eq(HIERARCHY_KIND, value(HierarchyKind.FOLDERS_AND_ITEMS)))));
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator()
    {
        // IS_NOT_FOLDER is required on the old object because the query filters old rows by it. No
        // attribute of the new object is looked up in createControl.
        return and(has(MD_OBJECT_CODE),
            has(MD_OBJECT_ID),
            oldMdObject(hasItem(has(IS_NOT_FOLDER))));
    }

    @Override
    public Control createControl(IEntityComparisonContext comparisonContext, INewEntityParameterHolder entity)
    {
        // The old object supplies both the table and the filter attribute. The new entity
        // contributes only the code and id that label the control.
        IOldEntityParameterHolder oldMdObject = oldMdObject(comparisonContext, entity);
        // The selected refSelf and the IS_NOT_FOLDER filter are both bound to this one reference,
        // so they always describe the same row.
        EntityReference er = RowSources.fromEntity(oldMdObject.getEntity());

        // Reports refSelf of old rows whose IS_NOT_FOLDER attribute is false, i.e. the folders.
        return ControlHelper.control("FOLDER_DELETED",
            MD_OBJECT_CODE.value(comparisonContext, entity),
            MD_OBJECT_ID.value(comparisonContext, entity),
            select(
                columns(
                    column("refSelf", attribute(er, er.getEntity().getRefSelf()))
                ),
                from(er),
                where(
                    isFalse(attribute(er, oldMdObject
                        .find(comparisonContext, IS_NOT_FOLDER).getAttribute()))
                )
            )
        );
    }
}
