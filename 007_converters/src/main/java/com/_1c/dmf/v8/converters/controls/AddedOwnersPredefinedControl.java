/*
 * Reports an existing metadata object that gains owners while it still has predefined data. The
 * convert condition requires that the old object had no owners, the new one has some, and the new
 * one has predefined data ids. createControl then selects refSelf from the old object's rows that
 * pass a metadata test and reports them under REF_CANT_COMBINE_PREDEFINEDDATA_AND_OWNER. That test
 * comes from the old IS_METADATA attribute when it exists and otherwise from the old
 * PREDEFINED_ID, so the validator accepts either one.
 */
package com._1c.dmf.v8.converters.controls;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.hasItem;
import static com._1c.dmf.comparator.predicates.CommonPredicates.isEmpty;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.or;
import static com._1c.dmf.model.expressions.Expressions.attribute;
import static com._1c.dmf.model.expressions.Expressions.isTrue;
import static com._1c.dmf.model.query.Queries.column;
import static com._1c.dmf.model.query.Queries.columns;
import static com._1c.dmf.model.query.Queries.from;
import static com._1c.dmf.model.query.Queries.select;
import static com._1c.dmf.model.query.Queries.where;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.isMetadata;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.predefinedDataIds;
import static com._1c.dmf.v8.converters.entities.Correlations.isNewMdObject;
import static com._1c.dmf.v8.converters.entities.Correlations.oldMdObject;
import static com._1c.dmf.v8.converters.parameters.Parameters.IS_METADATA;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_CODE;
import static com._1c.dmf.v8.converters.parameters.Parameters.MD_OBJECT_ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.PREDEFINED_ID;
import static com._1c.dmf.v8.converters.parameters.owner.OwnerCollectionPredicates.mdObjectOwners;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.predicates.IControlConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.rowsources.EntityReference;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.entities.ControlHelper;
import com._1c.dmf.v8.converters.parameters.owner.OwnerCollectionPredicates;

public class AddedOwnersPredefinedControl implements IControlConverter
{
    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition()
    {
        // Owners are compared across versions: the old object's collection must be empty and the
        // new one's non-empty. An object that already had owners does not qualify, even if it now
        // has more.
        return and(has(MD_OBJECT_ID),
            not(isNewMdObject()),
            isEmpty(oldMdObject(OwnerCollectionPredicates.mdObjectOwners())),
            not(isEmpty(mdObjectOwners())),
            not(isEmpty(predefinedDataIds()))
        );
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator()
    {
        // Either flag on the old object is enough, because createControl falls back to
        // PREDEFINED_ID whenever IS_METADATA is missing.
        return and(has(MD_OBJECT_CODE),
            has(MD_OBJECT_ID),
            oldMdObject(or(
                hasItem(has(IS_METADATA)),
                hasItem(has(PREDEFINED_ID))
            ))
        );
    }

    @Override
    public Control createControl(IEntityComparisonContext comparisonContext, INewEntityParameterHolder entity) {
        IOldEntityParameterHolder oldMdObject = oldMdObject(comparisonContext, entity);
        // Every expression below is bound to this one reference to the old entity, so the filter
        // and the selected refSelf resolve against the same table.
        EntityReference er = RowSources.fromEntity(oldMdObject.getEntity());
        // tryFind is used instead of find because IS_METADATA may be absent. A null result selects
        // the PREDEFINED_ID branch below.
        IOldAttributeParameterHolder isMetadataAttr = oldMdObject.tryFind(comparisonContext, IS_METADATA);

        // When the attribute exists, its value is tested directly with isTrue. Otherwise the
        // filter is built by isMetadata over the PREDEFINED_ID attribute, which find looks up on
        // the old object.
        BooleanExpression isMetadata = (isMetadataAttr == null)
            ? isMetadata(attribute(er, oldMdObject.find(comparisonContext, PREDEFINED_ID).getAttribute()))
            : isTrue(attribute(er, isMetadataAttr.getAttribute()));

        // The code and id that label the control come from the new entity, while the query reads
        // rows of the old entity.
        return ControlHelper.control("REF_CANT_COMBINE_PREDEFINEDDATA_AND_OWNER",
            MD_OBJECT_CODE.value(comparisonContext, entity),
            MD_OBJECT_ID.value(comparisonContext, entity),
            select(
                columns(
                    column("refSelf", attribute(er, er.getEntity().getRefSelf()))
                ),
                from(er),
                where(isMetadata)
            )
        );
    }
}
