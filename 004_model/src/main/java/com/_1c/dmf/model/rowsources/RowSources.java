/*
 * Static factories for every kind of row source in the model: entity tables, references, queries,
 * fixed rows, named sources, joins and lists of sources. Each method only calls a constructor or
 * another factory in this class, so any check on arguments happens in the constructed class.
 * Joins, source lists and separator wrappers come back as plain RowSource, while the other
 * factories return their concrete type, which callers need in order to read columns or names.
 */
package com._1c.dmf.model.rowsources;

import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.ConstExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.query.Query;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Factory methods of the row sources.
 */
public final class RowSources {

    /**
     * Private, so the class holds only static methods and is never instantiated.
     */
    private RowSources() {
    }

    public static FromEntityReference fromEntity(Entity entity) {
        return new FromEntityReference(entity);
    }

    /**
     * The row of the given entity that the reference value points to.
     */
    public static EntityReference reference(Expression referenceExpression, Entity entity) {
        return new EntityReferenceByPoint(referenceExpression, entity);
    }

    public static QueryRowSource fromQuery(Query query) {
        return new QueryRowSource(query);
    }

    /**
     * Each row holds one cell per column, in column order.
     */
    public static FixedData fixedData(List<String> columns, List<ConstExpression[]> data) {
        return new FixedData(columns, data);
    }

    public static NamedRowSource namedRowSource(String name, RowSourceWithColumns rowSource) {
        return new NamedRowSourceDefinition(name, rowSource);
    }

    /**
     * A reference with the name and columns of the given named row source.
     */
    public static NamedRowSourceReference namedRowSourceReference(NamedRowSource namedRowSource) {
        // The column list is read once, and the type and nullability lists are mapped from it in
        // the same order, so all three lists stay parallel as the constructor of
        // RowSourceWithColumns requires. getColumnTypes and isNullable throw for an unknown name,
        // but every name here comes from getColumns.
        List<String> columns = namedRowSource.getColumns();
        return namedRowSourceReference(namedRowSource.getName(), columns,
                columns.stream().map(namedRowSource::getColumnTypes).collect(Collectors.toList()),
                columns.stream().map(namedRowSource::isNullable).collect(Collectors.toList()));
    }

    public static NamedRowSourceReference namedRowSourceReference(String name, List<String> columns,
            List<DataTypeList> columnTypes, List<Boolean> nullable) {
        return new NamedRowSourceReference(name, columns, columnTypes, nullable);
    }

    public static RowSource disableSeparators(RowSource rowSource, Set<UUID> disabledSeparatorIds) {
        return new DisableSeparators(rowSource, disabledSeparatorIds);
    }

    /**
     * innerJoin and leftJoin both pass through here, so a factory for another join kind only needs
     * to supply its JoinType.
     */
    public static RowSource join(JoinRowSource.JoinType joinType, RowSource left, RowSource right,
            BooleanExpression condition) {
        return new JoinRowSource(joinType, left, right, condition);
    }

    public static RowSource innerJoin(RowSource left, RowSource right, BooleanExpression condition) {
        return join(JoinRowSource.JoinType.INNER, left, right, condition);
    }

    public static RowSource leftJoin(RowSource left, RowSource right, BooleanExpression condition) {
        return join(JoinRowSource.JoinType.LEFT, left, right, condition);
    }

    /**
     * Arrays.asList wraps the varargs array as a fixed-size list, and the list overload builds the
     * MultiRowSource.
     */
    public static RowSource from(RowSource... rowSources) {
        return from(Arrays.asList(rowSources));
    }

    public static RowSource from(List<RowSource> rowSources) {
        return new MultiRowSource(rowSources);
    }

    /**
     * Returns the join condition as given; it only makes a join read as ... on(condition).
     */
    public static BooleanExpression on(BooleanExpression condition) {
        return condition;
    }
}
