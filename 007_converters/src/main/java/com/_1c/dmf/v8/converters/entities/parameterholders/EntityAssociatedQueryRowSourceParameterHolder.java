/*
 * Exposes the columns of a query as row-source items whose parameters come from the associated
 * entity's same-named attributes, overlaid by per-column additional parameters. The constructor
 * builds the row source from the query once, checks its arguments, and prepares the parent
 * reference expression. Lookups scan every column and allow at most one match, throwing
 * ComparatorException on ambiguity. The find variants also throw NoSuchElementException when
 * nothing matches. Holder-level parameters come from the entity itself, while the inner wrapper
 * answers per-column parameters, consulting the additional ones first.
 */
package com._1c.dmf.v8.converters.entities.parameterholders;

import com._1c.dmf.comparator.ComparatorException;
import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.comparator.predicates.NamedParameterPointer;
import com._1c.dmf.model.configuration.ParameterCollection;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.RefType;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.query.Query;
import com._1c.dmf.model.rowsources.RowSource;
import com._1c.dmf.model.rowsources.RowSourceWithColumns;
import com._1c.dmf.model.rowsources.RowSources;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Реализация {@link IRowSourceParameterHolder} над запросом, связанным с сущностью. Параметры колонок запроса
 * берутся из одноименных атрибутов сущности и из дополнительных параметров колонок.
 *
 * Если параметру поиска соответствует больше одной колонки, выбрасывается {@link ComparatorException}.
 */
public class EntityAssociatedQueryRowSourceParameterHolder implements IRowSourceParameterHolder {

    private final IEntityParameterHolder entityParameterHolder;
    /**
     * Null when no parent reference column was given.
     */
    private final Expression parentRefExpression;
    private final RowSourceWithColumns rowSourceWithColumns;
    /**
     * Keys are query column names. The values add parameters to those columns, or override them.
     */
    private final ImmutableMap<String, ParameterCollection> additionalParametersMap;

    EntityAssociatedQueryRowSourceParameterHolder(IEntityParameterHolder entityParameterHolder,
            Query query, @Nullable String parentRefColumnName,
            ImmutableMap<String, ParameterCollection> additionalParametersMap) {
        Preconditions.checkNotNull(entityParameterHolder, "entityParameterHolder must not be null");
        Preconditions.checkNotNull(query, "query must not be null");
        Preconditions.checkNotNull(additionalParametersMap, "additionalParametersMap must not be null");

        // The row source is built once here, and every lookup and item afterwards refers to this
        // same instance.
        RowSourceWithColumns rowSourceWithColumns = RowSources.fromQuery(query);
        // Lookups iterate over the query's columns, so a key missing from them would never be
        // consulted.
        Preconditions.checkArgument(rowSourceWithColumns.getColumns().containsAll(additionalParametersMap.keySet()),
                "additionalParametersMap must contains columns only from query");
        // Each parent-column check short-circuits when no column name is given. The order matters
        // because the ANY check calls getType(REF), which runs only after the previous check
        // confirmed the column holds REF types only.
        Preconditions.checkArgument(parentRefColumnName == null || !rowSourceWithColumns.isNullable(parentRefColumnName),
                "Parent Reference Column \"%s\" must not be nullable", parentRefColumnName);
        Preconditions.checkArgument(parentRefColumnName == null || rowSourceWithColumns.getColumnTypes(parentRefColumnName)
                .hasOnlyTypes(DataTypeKind.REF),
                "Parent Reference Column \"%s\" must be single REF type", parentRefColumnName);
        Preconditions.checkArgument(parentRefColumnName == null || !rowSourceWithColumns.getColumnTypes(parentRefColumnName)
                .getType(DataTypeKind.REF).getRefType().equals(RefType.ANY),
                "Parent Reference Column \"%s\" must not be ANY REF type", parentRefColumnName);

        this.entityParameterHolder = entityParameterHolder;
        this.additionalParametersMap = additionalParametersMap;
        this.rowSourceWithColumns = rowSourceWithColumns;
        // The expression refers to the column inside this row source, not inside the original
        // query object.
        this.parentRefExpression = parentRefColumnName != null ? Expressions.column(rowSourceWithColumns,
                parentRefColumnName) : null;
    }

    @Nullable
    @Override
    public IRowSourceItem getItemByName(String name) {
        // An unknown name gives null, and no parameter check is made here.
        if (!rowSourceWithColumns.getColumns().contains(name)) {
            return null;
        }
        return new RowSourceItemWrapper(name);
    }

    @Nullable
    @Override
    public Expression getParentReferenceExpression() {
        return parentRefExpression;
    }

    @Override
    public RowSource getRowSource() {
        return rowSourceWithColumns;
    }

    @Override
    public Stream<? extends IRowSourceItem> getItems() {
        // Each call creates fresh wrappers, one per column, in the row source's column order.
        return rowSourceWithColumns.getColumns().stream().map(column -> new RowSourceItemWrapper(column));
    }

    @Nullable
    @Override
    public <V> IRowSourceItem tryFind(IComparisonContext context, NamedParameterPointer<V> parameterPointer, V value) {
        // Matching column names are collected instead of returned at the first hit, so ambiguity
        // can be detected.
        Set<String> columns = Sets.newHashSet();
        for (String column : rowSourceWithColumns.getColumns()) {
            IAttributeParameterHolder attribute = entityParameterHolder.getItemByName(column);
            ParameterCollection additionalParameters = additionalParametersMap.get(column);
            // A column matches if its additional parameters have the parameter with an equal value;
            // they take precedence. Otherwise its same-named entity attribute is checked the same
            // way. The value is dereferenced, so it must not be null.
            if (additionalParameters != null && additionalParameters.has(parameterPointer.getName())) {
                if (value.equals(additionalParameters.getValue(parameterPointer.getName()))) {
                    columns.add(column);
                }
            } else if (attribute != null && parameterPointer.isPresent(context, attribute)
                    && value.equals(parameterPointer.value(context, attribute))) {
                columns.add(column);
            }
        }

        // For example, if two columns both resolve the parameter to the requested value, the
        // exception reports a count of 2 instead of picking one.
        if (columns.size() > 1) {
            throw new ComparatorException(IMessagesList.Messages.row_source_has_more_than_one_column_with_parameter(
                    rowSourceWithColumns, columns.size(), parameterPointer, value));
        }
        // The set size is exactly 1 at this point, so getOnlyElement returns that column.
        return columns.isEmpty() ? null : new RowSourceItemWrapper(Iterables.getOnlyElement(columns));
    }

    @Nullable
    @Override
    public IRowSourceItem tryFind(IComparisonContext context, NamedParameterPointer<Object> markerParameter) {
        Set<String> columns = Sets.newHashSet();
        for (String column : rowSourceWithColumns.getColumns()) {
            IAttributeParameterHolder attribute = entityParameterHolder.getItemByName(column);
            ParameterCollection additionalParameters = additionalParametersMap.get(column);
            // Only presence matters for a marker, and either source is enough. This differs from
            // the value lookup, where an additional parameter hides the attribute's value.
            if (attribute != null && markerParameter.isPresent(context, attribute)) {
                columns.add(column);
            } else if (additionalParameters != null && additionalParameters.has(markerParameter.getName())) {
                columns.add(column);
            }
        }

        // The same uniqueness rule applies as in the value lookup.
        if (columns.size() > 1) {
            throw new ComparatorException(IMessagesList.Messages.row_source_has_more_than_one_column_with_marker(
                    rowSourceWithColumns, columns.size(), markerParameter));
        }
        return columns.isEmpty() ? null : new RowSourceItemWrapper(Iterables.getOnlyElement(columns));
    }

    @Override
    public IRowSourceItem find(IComparisonContext context, NamedParameterPointer<Object> markerParameter) {
        // ComparatorException for an ambiguous marker propagates unchanged; only the no-match case
        // becomes NoSuchElementException.
        IRowSourceItem result = tryFind(context, markerParameter);
        if (result == null) {
            throw new NoSuchElementException(IMessagesList.Messages
                    .row_source_has_no_column_with_marker(rowSourceWithColumns, markerParameter));
        }
        return result;
    }

    @Override
    public <V> IRowSourceItem find(IComparisonContext context, NamedParameterPointer<V> parameterPointer, V value) {
        IRowSourceItem result = tryFind(context, parameterPointer, value);
        if (result == null) {
            throw new NoSuchElementException(IMessagesList.Messages
                    .row_source_has_no_column_with_parameter(rowSourceWithColumns, parameterPointer, value));
        }
        return result;
    }

    @Override
    public boolean hasParameter(IComparisonContext context, String name) {
        // Holder-level parameters are the entity's own, not those of any column.
        return entityParameterHolder.hasParameter(context, name);
    }

    @Override
    public <V> V getParameterValue(IComparisonContext context, String name) {
        return entityParameterHolder.getParameterValue(context, name);
    }

    @Override
    public IEntityParameterHolder getParent() {
        throw new UnsupportedOperationException();
    }

    /**
     * The wrapper is an inner class, so it reads the enclosing holder's row source, entity and
     * map, and getOwner returns that holder.
     */
    private class RowSourceItemWrapper implements IRowSourceItem {

        private final String columnName;
        private final ParameterCollection additionalParameters;

        private RowSourceItemWrapper(String columnName) {
            Preconditions.checkNotNull(columnName, "columnName must not be null");
            this.columnName = columnName;
            // A missing map entry becomes an empty collection, so the has() checks below need no
            // null test.
            this.additionalParameters = additionalParametersMap.getOrDefault(columnName, ParameterCollection.emtpy());
        }

        @Override
        public Expression getExpression() {
            // A new column expression is created on each call over the shared row source.
            return Expressions.column(rowSourceWithColumns, columnName);
        }

        @Override
        public DataTypeList getTypes() {
            return rowSourceWithColumns.getColumnTypes(columnName);
        }

        @Override
        public boolean isNullable() {
            return rowSourceWithColumns.isNullable(columnName);
        }

        @Override
        public String getName() {
            return columnName;
        }

        @Override
        public IRowSourceParameterHolder getOwner() {
            return EntityAssociatedQueryRowSourceParameterHolder.this;
        }

        @Override
        public boolean hasParameter(IComparisonContext context, String name) {
            // The attribute may be null for a query column the entity does not define. In that
            // case, only additional parameters count.
            IAttributeParameterHolder item = entityParameterHolder.getItemByName(columnName);
            return additionalParameters.has(name)
                    || item != null && item.hasParameter(context, name);
        }

        @Override
        public <V> V getParameterValue(IComparisonContext context, String name) {
            // Additional parameters take precedence, in the same order hasParameter uses.
            // Otherwise the value is read from the same-named entity attribute.
            return additionalParameters.has(name)
                    ? (V) additionalParameters.getValue(name)
                    : entityParameterHolder.getItemByName(columnName).getParameterValue(context, name);
        }

    }

}
