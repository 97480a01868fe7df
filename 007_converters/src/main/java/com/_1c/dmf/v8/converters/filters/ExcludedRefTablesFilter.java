/*
 * Lets a subclass supply only the set of tables to drop. getConvertCondition computes that set
 * from the collection on the old row source and on the new entity, and applies the filter only
 * when the row source has the reference column and the set is non-empty. createFilter computes the
 * same set again and builds a NOT isRefTo test on the column reduced to its reference type. The
 * subclass's excludedRefTables is therefore called twice per applied filter and must return the
 * same set each time.
 */
package com._1c.dmf.v8.converters.filters;

import com._1c.dmf.comparator.IRowSourceComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IFilterConverter;
import com._1c.dmf.comparator.predicates.INewEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.comparator.predicates.NamedParameterPointer;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expressions;

import java.util.Set;

/**
 * Drops the rows whose reference column refers to a table that the row source's collection
 * parameter lists and the entity's no longer does.
 */
abstract class ExcludedRefTablesFilter<V> implements IFilterConverter {
    /**
     * Read twice per call: from the row source as the old collection and from the new entity as
     * the new one.
     */
    private final NamedParameterPointer<V> collection;
    /**
     * The row-source column whose reference is tested. Each subclass fixes it in its constructor:
     * ENDPOINT for exchange registrations, RECORDER for register records.
     */
    private final NamedParameterPointer<Object> column;

    ExcludedRefTablesFilter(NamedParameterPointer<V> collection, NamedParameterPointer<Object> column) {
        this.collection = collection;
        this.column = column;
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IRowSourceComparisonContext> getConvertCondition() {
        // The checks short-circuit in order, so the row source's collection is read only after
        // isPresent finds it there. An empty difference stops the filter, because there is no
        // table to exclude.
        return CommonPredicates.and(
                CommonPredicates.has(collection),
                (context, entity) -> context.getRowSource().tryFind(context, column) != null
                        && collection.isPresent(context, context.getRowSource())
                        && !excludedRefTables(collection.value(context, context.getRowSource()),
                        collection.value(context, entity)).isEmpty());
    }

    @Override
    public IPredicate<? super INewEntityParameterHolder, ? super IRowSourceComparisonContext> getValidator() {
        return CommonPredicates.alwaysTrue();
    }

    @Override
    public BooleanExpression createFilter(IRowSourceComparisonContext context, INewEntityParameterHolder entity) {
        // Example: the old collection lists tables T1 and T2 and the new one lists only T1, so the
        // set is {T2}. Rows are kept unless their column refers to T2.
        return Expressions.not(Expressions.isRefTo(Expressions.reduceToType(
                        context.getRowSource().find(context, column).getExpression(), DataTypeKind.REF),
                excludedRefTables(collection.value(context, context.getRowSource()), collection.value(context, entity))));
    }

    /**
     * The tables listed by the old collection and not by the new one.
     */
    abstract Set<String> excludedRefTables(V oldCollection, V newCollection);
}
