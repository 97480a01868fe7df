/*
 * Decides when a metadata object that lost owners needs a critical control, and builds that
 * control as a query over the old object's table. getConvertCondition fires only for an object
 * that existed before, dropped at least one owner and still has at least one. getValidator checks
 * that the old object really had an owner collection with an owner item. createControl then reads
 * the old and new owner sets and selects stored rows whose owner was removed or is missing.
 */
package com._1c.dmf.v8.converters.controls;

import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.predicates.IControlConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.query.Queries;
import com._1c.dmf.model.rowsources.EntityReference;
import com._1c.dmf.v8.converters.entities.Correlations;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.owner.OwnerCollectionPredicates;
import com.google.common.collect.Sets;

import java.util.Set;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.difference;
import static com._1c.dmf.comparator.predicates.CommonPredicates.has;
import static com._1c.dmf.comparator.predicates.CommonPredicates.hasItem;
import static com._1c.dmf.comparator.predicates.CommonPredicates.isEmpty;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.model.expressions.Expressions.attribute;
import static com._1c.dmf.model.expressions.Expressions.hasTypeKind;
import static com._1c.dmf.model.expressions.Expressions.isRefTo;
import static com._1c.dmf.model.expressions.Expressions.or;
import static com._1c.dmf.model.expressions.Expressions.reduceToType;
import static com._1c.dmf.model.query.Queries.from;
import static com._1c.dmf.model.query.Queries.where;
import static com._1c.dmf.model.rowsources.RowSources.fromEntity;
import static com._1c.dmf.v8.converters.entities.ControlHelper.criticalControl;

/**
 * Создает контроль при потере владельцев объектом, но только если
 * очевидно, что контроль нужен (например, есть данные в информационной базе, которые
 * в результате смены владельца стали некорректным набором владельцев)
 */
public class DeletedOwnersControl implements IControlConverter {

    /**
     * For old owners {A, B} and new owners {B}, the difference {A} is non-empty and the new list
     * is non-empty, so the condition holds. With new owners {}, it fails even though owners were
     * lost, and with no removed owners it fails too.
     */
    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getConvertCondition() {
        return and(
                // есть идентификатор объекта метаданных
                has(Parameters.MD_OBJECT_ID),
                // есть соответствующий объект в старой конфигурации
                not(Correlations.isNewMdObject()),
                // были удалены владельцы
                not(isEmpty(difference(Correlations.oldMdObject(OwnerCollectionPredicates.mdObjectOwners()),
                        OwnerCollectionPredicates.mdObjectOwners()))),
                // список владельцев в новой конфигурации не пуст
                not(isEmpty(OwnerCollectionPredicates.mdObjectOwners()))
        );
    }

    /**
     * Requires the old object to have an owner collection and an item carrying the OWNER
     * parameter, which createControl looks up with find on the old object.
     */
    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IEntityComparisonContext> getValidator() {
        return and(
                has(Parameters.MD_OBJECT_CODE),
                has(Parameters.MD_OBJECT_ID),
                Correlations.oldMdObject(
                        and(
                                // раньше список владельцев задавался
                                has(Parameters.OWNER_COLLECTION),
                                // не был пустым
                                hasItem(has(Parameters.OWNER))
                        )
                )
        );
    }

    @Override
    public Control createControl(IEntityComparisonContext context, INewEntityParameterHolder entity) {

        // Both owner sets come from the same mdObjectOwners pointer, so they are comparable
        // strings. deletedOwners is old minus new: {A, B} minus {B, C} gives {A}.
        IOldEntityParameterHolder oldMdObject = Correlations.oldMdObject(context, entity);
        // список старых владельцев (собственно только тех, которые описаны объектом метаданных)
        Set<String> oldOwners = OwnerCollectionPredicates.mdObjectOwners().value(context, oldMdObject);
        // список новых владельцев
        Set<String> newOwners = OwnerCollectionPredicates.mdObjectOwners().value(context, entity);
        // какие владельцы были удалены
        Set<String> deletedOwners = Sets.difference(oldOwners, newOwners);

        // Rows are read from the old object's entity, and the query returns each matching row's
        // own reference as column refSelf.
        EntityReference er = fromEntity(oldMdObject.getEntity());
        // The owner column comes from the old object's owner item, so it matches the stored
        // layout. reduceToType narrows it to its REF part before isRefTo compares it with the
        // deleted owners.
        Expression owner = attribute(er, oldMdObject.find(context, Parameters.OWNER).getAttribute());

        // Ищем записи с удаленным владельцем или без владельца
        return criticalControl("CANT_CHANGE_OWNER",
                Parameters.MD_OBJECT_CODE.value(context, entity),
                Parameters.MD_OBJECT_ID.value(context, entity),
                Queries.select(
                        Queries.columns(
                                Queries.column("refSelf", attribute(er, er.getEntity().getRefSelf()))
                        ),
                        from(er),
                        where(
                                or(
                                        // Удаленные владельцы
                                        isRefTo(reduceToType(owner, DataTypeKind.REF), deletedOwners),
                                        // Нет владельца
                                        hasTypeKind(owner, DataTypeKind.UNDEFINED)
                                )
                        )
                )
        );
    }
}
