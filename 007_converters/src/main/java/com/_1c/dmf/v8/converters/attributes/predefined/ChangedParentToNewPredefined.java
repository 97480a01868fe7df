/*
 * Rewrites PARENT for predefined items whose new parent is a predefined item created in the new
 * version, using ids from changedParentToNewPredefined. The new parent's reference is found with a
 * scalar subquery over a named row source that maps metadata-object ids to predefined ids. The
 * validator adds a requirement that the owner carries ID and PREDEFINED_ID items, which supply
 * that lookup's columns.
 */
package com._1c.dmf.v8.converters.attributes.predefined;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.hasItem;
import static com._1c.dmf.comparator.predicates.CommonPredicates.owner;
import static com._1c.dmf.model.expressions.Expressions.column;
import static com._1c.dmf.model.expressions.Expressions.eq;
import static com._1c.dmf.model.expressions.Expressions.refSelfToRefOne;
import static com._1c.dmf.model.query.Queries.column;
import static com._1c.dmf.model.query.Queries.columns;
import static com._1c.dmf.model.query.Queries.select;
import static com._1c.dmf.model.query.Queries.where;
import static com._1c.dmf.model.rowsources.RowSources.fromQuery;
import static com._1c.dmf.model.rowsources.RowSources.namedRowSourceReference;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.changedParentToNewPredefined;
import static com._1c.dmf.v8.converters.attributes.predefined.PredefinedUtils.newPredefinedIdMapRowSourceName;
import static com._1c.dmf.v8.converters.parameters.Parameters.ID;
import static com._1c.dmf.v8.converters.parameters.Parameters.PREDEFINED_ID;

import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.INewAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.rowsources.RowSourceWithColumns;
import com._1c.dmf.v8.converters.entities.MdObjectWithPredefined;
import com.google.common.collect.ImmutableList;

public class ChangedParentToNewPredefined extends ChangedParentPredefined {

    public ChangedParentToNewPredefined() {
        // Selects the ids whose parent moved to a newly added predefined item.
        super(changedParentToNewPredefined());
    }

    /**
     * Extends the base checks with the owner items whose attributes name and type the lookup
     * source's columns.
     */
    @Override
    public IPredicate<? super INewAttributeParameterHolder, ? super IAttributeComparisonContext> getValidator() {
        return CommonPredicates.and(
                super.getValidator(),
                owner(and(hasItem(has(ID)), hasItem(has(PREDEFINED_ID))))
        );
    }

    @Override
    protected Expression newParentId(IAttributeComparisonContext context, INewAttributeParameterHolder attr,
            Expression predefinedParentId) {

        // берем справочник из новой версии

        MdObjectWithPredefined mdObject = MdObjectWithPredefined.mdObjectWithPredefined(context, attr.getOwner());

        Attribute mdObjectId = mdObject.id();
        Attribute predefinedId = mdObject.predefinedId();

        // References the mapping source by name, declaring two non-nullable columns: the object's
        // id and its predefined id, with the owner's attribute types.
        RowSourceWithColumns newPredefinedIdSource = namedRowSourceReference(
                newPredefinedIdMapRowSourceName(mdObject),
                ImmutableList.of(mdObjectId.getName(), predefinedId.getName()),
                ImmutableList.of(mdObjectId.getTypes(), predefinedId.getTypes()),
                ImmutableList.of(false, false)
        );

        // Returns the object id, converted by refSelfToRefOne, of the mapping row whose predefined
        // id equals the new parent's predefined id. If this expression is nullable, the base class
        // coalesces it to the empty reference.
        return Expressions.scalar(fromQuery(select(
                columns(
                        column("id", refSelfToRefOne(column(newPredefinedIdSource, mdObjectId.getName())))
                ),
                newPredefinedIdSource,
                where(
                        eq(
                                column(newPredefinedIdSource, predefinedId.getName()),
                                predefinedParentId
                        )
                )
        )));
    }

}
