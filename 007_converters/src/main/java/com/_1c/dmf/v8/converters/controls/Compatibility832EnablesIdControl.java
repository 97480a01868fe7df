/*
 * Builds a control for an existing metadata object whose old version has PREDEFINED_ID items,
 * applied when PredefinedUtils.compatibilityChangedTo832 holds. createControl queries the old
 * object's table for the refSelf of rows that pass isMetadata on the old PREDEFINED_ID but fail
 * isMetadataIfEnableCompatibility832 on PREDEFINED_ID together with ID. Those rows are reported as
 * PREDEFINEDDATA_REF_INCOMPATIBLE.
 */
package com._1c.dmf.v8.converters.controls;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.hasItem;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.model.expressions.Expressions.attribute;
import static com._1c.dmf.model.query.Queries.column;
import static com._1c.dmf.model.query.Queries.columns;
import static com._1c.dmf.model.query.Queries.from;
import static com._1c.dmf.model.query.Queries.select;
import static com._1c.dmf.model.query.Queries.where;
import static com._1c.dmf.v8.converters.entities.Correlations.isNewMdObject;
import static com._1c.dmf.v8.converters.entities.Correlations.oldMdObject;
import static com._1c.dmf.v8.converters.parameters.Parameters.ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_CODE;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.PREDEFINED_ID;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.predicates.IControlConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.model.expressions.AttributeExpression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.rowsources.EntityReference;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils;
import com._1c.dmf.v8.converters.entities.ControlHelper;

public class Compatibility832EnablesIdControl implements IControlConverter
{
    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition()
    {
        // The presence of old PREDEFINED_ID items is tested here, in the convert condition, so
        // objects without them never reach createControl's find on PREDEFINED_ID.
        return and(has(MD_OBJECT_ID), not(isNewMdObject()),
            oldMdObject(hasItem(has(PREDEFINED_ID))),
            PredefinedUtils.compatibilityChangedTo832()
        );
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator()
    {
        // Only the code and id that label the control are validated; the PREDEFINED_ID that the
        // query needs is already demanded by the convert condition.
        return and(has(MD_OBJECT_CODE), has(MD_OBJECT_ID));
    }

    @Override
    public Control createControl(IEntityComparisonContext comparisonContext, INewEntityParameterHolder entity)
    {
        IOldEntityParameterHolder oldMdObject = oldMdObject(comparisonContext, entity);
        EntityReference er = RowSources.fromEntity(oldMdObject.getEntity());
        // Both expressions are bound to the same reference er, so the where clause reads each
        // row's PREDEFINED_ID and ID together.
        AttributeExpression predefinedId = attribute(er, oldMdObject.find(comparisonContext, PREDEFINED_ID).getAttribute());
        AttributeExpression id = attribute(er, oldMdObject.find(comparisonContext, ID).getAttribute());

        // Example: a row where isMetadata(predefinedId) is true and
        // isMetadataIfEnableCompatibility832(predefinedId, id) is false is returned. A row that is
        // true under both tests, or false under the first, is not returned.
        return ControlHelper.control("PREDEFINEDDATA_REF_INCOMPATIBLE",
            MD_OBJECT_CODE.value(comparisonContext, entity),
            MD_OBJECT_ID.value(comparisonContext, entity),
            select(
                columns(
                    column("refSelf", attribute(er, er.getEntity().getRefSelf()))
                ),
                from(er),
                where(
                    Expressions.and(
                        PredefinedUtils.isMetadata(predefinedId),
                        Expressions.not(PredefinedUtils.isMetadataIfEnableCompatibility832(predefinedId, id))
                    )
                )
            )
        );
    }
}
