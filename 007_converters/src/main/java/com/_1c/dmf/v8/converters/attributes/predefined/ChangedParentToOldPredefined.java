/*
 * Rewrites PARENT for predefined items whose parent stopped being predefined, using ids from
 * changedParentToOldPredefined. The new parent is looked up in the old version's entity. A scalar
 * subquery returns the reference of the old row whose PREDEFINED_ID equals the given parent id, so
 * children point at the former predefined element.
 */
package com._1c.dmf.v8.converters.attributes.predefined;

import static com._1c.dmf.model.expressions.Expressions.attribute;
import static com._1c.dmf.model.expressions.Expressions.eq;
import static com._1c.dmf.model.expressions.Expressions.refSelfToRefOne;
import static com._1c.dmf.model.query.Queries.column;
import static com._1c.dmf.model.query.Queries.columns;
import static com._1c.dmf.model.query.Queries.select;
import static com._1c.dmf.model.query.Queries.where;
import static com._1c.dmf.model.rowsources.RowSources.fromQuery;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.changedParentToOldPredefined;
import static com._1c.dmf.v8.converters.entities.Correlations.oldMdObject;

import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.parameters.Parameters;

/**
 * Перестало быть предопределенным - заменяем в колонке Parent в Ид ссылках на Ид предопределенного на ссылки на старые элементы в
 * предопределенных, которые перестали быть предопределенными.
 */
public class ChangedParentToOldPredefined extends ChangedParentPredefined {

    public ChangedParentToOldPredefined() {
        // Selects ids whose parent is an item that was predefined before and is not predefined
        // now.
        super(changedParentToOldPredefined());
    }

    /**
     * Builds the subquery from the old metadata object for the owner; the old rows keep the
     * predefined ids needed to find the former parent.
     */
    @Override
    protected Expression newParentId(IAttributeComparisonContext context, INewAttributeParameterHolder attr,
            Expression predefinedParentId) {

        IOldEntityParameterHolder oldMdObject = oldMdObject(context, attr.getOwner());

        // Querying the old entity directly works because the parent's row still exists there with
        // its previous predefined id.
        FromEntityReference oldMdObjectSource = RowSources.fromEntity(oldMdObject.getEntity());

        // Both attributes are looked up on the old object; the ID attribute becomes the returned
        // reference, and PREDEFINED_ID becomes the filter column.
        Attribute oldMdObjectId = oldMdObject.find(context, Parameters.ID).getAttribute();
        Attribute oldMdObjectPredefinedId = oldMdObject.find(context, Parameters.PREDEFINED_ID).getAttribute();

        // Selects the converted id of the old row whose predefined id equals predefinedParentId.
        // If the expression is nullable, the base class coalesces it to the empty reference.
        return Expressions.scalar(fromQuery(select(
                columns(
                        column("id", refSelfToRefOne(attribute(oldMdObjectSource, oldMdObjectId)))
                ),
                oldMdObjectSource,
                where(
                        eq(
                                attribute(oldMdObjectSource, oldMdObjectPredefinedId),
                                predefinedParentId
                        )
                )
        )));
    }
}
