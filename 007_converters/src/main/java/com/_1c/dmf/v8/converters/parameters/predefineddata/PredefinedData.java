/*
 * Holds the predefined data table of a catalog, chart of accounts or characteristic type. Columns
 * map names to positions in each row's data array, and rows are keyed uniquely by predefined id.
 * Value lookups find the row by id and the index by column name, then read row.data at that index.
 * getPredefinedParent resolves a parent only if the parent is itself in the table. Missing ids or
 * columns raise IllegalArgumentException, except in getPredefinedDataRow.
 */
package com._1c.dmf.v8.converters.parameters.predefineddata;

import com._1c.dmf.v8.converters.attributes.Constants;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Предопределенные данные справочника/плана счетов/вида хар-к.
 */
public class PredefinedData {
    /**
     * Maps a column name to its zero-based index in PredefinedDataRow.data. Duplicate names make
     * the builder throw when the constructor builds it.
     */
    private final ImmutableMap<String, Integer> columns;

    /**
     * Holds one row per predefined id, in input order.
     */
    private final ImmutableMap<UUID, PredefinedDataRow> data;

    /**
     * @param columns колонки таблицы с данными
     * @param rows    список записей таблицы (строк)
     */
    public PredefinedData(List<String> columns, Collection<PredefinedDataRow> rows) {
        checkNotNull(columns, "columns must not be null");
        checkNotNull(rows, "rows must not be null");
        // Empty columns or rows are rejected here, so every instance has at least one row and one
        // column.
        checkArgument(!columns.isEmpty(), "columns must not be empty");
        checkArgument(!rows.isEmpty(), "rows must not be empty");
        checkArgument(rows.stream().allMatch(row -> row.data.length == columns.size()),
                "All data rows must have %s size (number of columns)", columns.size());
        ImmutableMap.Builder<String, Integer> columnsBuilder = ImmutableMap.builder();
        for (int i = 0; i < columns.size(); i++) {
            columnsBuilder.put(columns.get(i), i);
        }
        this.columns = columnsBuilder.build();
        // Maps.uniqueIndex throws IllegalArgumentException when two rows share a predefined id.
        this.data = Maps.uniqueIndex(rows, PredefinedDataRow::getPredefinedId);
    }

    /**
     * Возвращает список внутренних идентификаторов записей таблицы предопределенных данных.
     */
    public Set<UUID> getIds() {
        // Returns the row ids in input order; the set is never empty because the constructor
        // rejects empty rows.
        return data.keySet();
    }

    /**
     * @param column имя колонки
     * @return true, если таблица данных содержит колонку с указанным именем, false - иначе.
     */
    public boolean hasColumn(String column) {
        return columns.containsKey(column);
    }

    /**
     * Returns null for an id that has no row, unlike getPredefinedDataValue and
     * getPredefinedParent, which throw.
     */
    @Nullable
    public PredefinedDataRow getPredefinedDataRow(UUID predefinedId) {
        checkNotNull(predefinedId, "predefinedId must not be null");
        return data.get(predefinedId);
    }

    /**
     * Возвращает все значения, находящиеся в указанной колонке предопределённых данных
     *
     * @param column имя колонки предопределённых данных
     * @return Map вида "Id предопределённого значения -> значение из колонки column"
     */
    public Map<UUID, Object> getPredefinedDataColumn(String column) {
        checkNotNull(column, "column must not be null");
        checkArgument(columns.containsKey(column),
                "Predefined data has not column \"%s\"", column);
        // Resolving the index once lets the lambda below reuse it for every row.
        int columnIndex = columns.get(column);
        // transformValues returns a lazy view that reads row.data on each access. For example, if
        // the column Code has index 1, each id maps to its row's data[1].
        return Maps.transformValues(data, row -> row.data[columnIndex]);
    }

    /**
     * @param predefinedId идентификатор записи таблицы
     * @param column       имя поля в таблице с данными
     * @return значение поля с именем <code>column</code> в записи с идентификатором <code>predefinedId</code>.
     */
    public Object getPredefinedDataValue(UUID predefinedId, String column) {
        checkNotNull(column, "column must not be null");
        checkNotNull(predefinedId, "predefinedId must not be null");
        checkArgument(columns.containsKey(column), "Predefined data has not column \"%s\"", column);
        // Both checks run before the read, so an unknown id or column fails with a message rather
        // than a NullPointerException.
        checkArgument(data.containsKey(predefinedId), "Predefined data has not item with id %s", predefinedId);
        PredefinedDataRow predefinedDataRow = data.get(predefinedId);
        return predefinedDataRow.data[columns.get(column)];
    }

    /**
     * Возвращает Id родителя для элемента или {@link Constants#UUID_NULL}, если родитель не входит в предопределенные данные.
     */
    public UUID getPredefinedParent(UUID predefinedId) {
        checkNotNull(predefinedId, "predefinedId must not be null");
        checkArgument(data.containsKey(predefinedId), "Predefined data has not item with id %s", predefinedId);
        UUID parentId = data.get(predefinedId).getParentId();
        // If row X has parent P and P is also a row, P is returned. A parent outside the table,
        // such as a top-level item's parent, yields Constants.UUID_NULL.
        return data.containsKey(parentId) ? parentId : Constants.UUID_NULL;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PredefinedData)) {
            return false;
        }

        PredefinedData that = (PredefinedData) o;

        // Columns must match name for name and index for index, so the same names in a different
        // order are not equal.
        if (!columns.equals(that.columns)) {
            return false;
        }
        // ImmutableMap equality compares id-to-row entries without regard to order.
        return data.equals(that.data);

    }

    @Override
    public int hashCode() {
        int result = columns.hashCode();
        // Uses factor 31 to combine the column and row hashes, so the result agrees with equals.
        result = 31 * result + data.hashCode();
        return result;
    }

    /**
     * Запись таблицы с предопределенными данными
     */
    public static class PredefinedDataRow {
        private final UUID predefinedId;
        private final String predefinedName;
        private final UUID parentId;
        /**
         * The enclosing class reads this array directly. It is stored as passed, so changes made
         * by the caller after construction show through.
         */
        private final Object[] data;

        public PredefinedDataRow(UUID predefinedId, String predefinedName, UUID parentId, Object[] data) {
            checkNotNull(predefinedId, "predefinedId must not be null");
            checkNotNull(predefinedName, "name must not be null");
            checkNotNull(parentId, "parentId must not be null");
            checkNotNull(data, "data must not be null");
            this.predefinedId = predefinedId;
            this.predefinedName = predefinedName;
            this.parentId = parentId;
            this.data = data;
        }

        public UUID getPredefinedId() {
            return predefinedId;
        }

        public String getPredefinedName() {
            return predefinedName;
        }

        public UUID getParentId() {
            return parentId;
        }

        @Override
        public boolean equals(Object value) {
            if (this == value) {
                return true;
            }
            if (!(value instanceof PredefinedDataRow)) {
                return false;
            }

            PredefinedDataRow that = (PredefinedDataRow) value;

            if (!predefinedId.equals(that.predefinedId)) {
                return false;
            }
            if (!predefinedName.equals(that.predefinedName)) {
                return false;
            }
            if (!parentId.equals(that.parentId)) {
                return false;
            }
            // Arrays.equals compares elements with their own equals, so an array nested inside
            // data matches only the very same instance.
            return Arrays.equals(data, that.data);

        }

        @Override
        public int hashCode() {
            int result = predefinedId.hashCode();
            result = 31 * result + predefinedName.hashCode();
            result = 31 * result + parentId.hashCode();
            // Arrays.hashCode follows the same shallow rule as the equals above.
            result = 31 * result + Arrays.hashCode(data);
            return result;
        }
    }
}
