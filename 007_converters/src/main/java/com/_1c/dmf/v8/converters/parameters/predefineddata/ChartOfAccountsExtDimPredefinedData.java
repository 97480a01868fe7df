/*
 * Stores the predefined data table for a chart of accounts' extra dimensions. Column names map to
 * positions in each row's Object[] data, and rows are grouped by account predefined id. The
 * constructor checks that every row is exactly as wide as the column list, then builds both
 * lookups. Callers turn a column name into an index with getColumnIndex and read that slot from a
 * row's getData(). Equality compares the column map and the grouped rows.
 */
package com._1c.dmf.v8.converters.parameters.predefineddata;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimaps;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Предопределенные данные дополнительных измерений плана счетов,
 * сгруппированные по идентификатору предопределенного счета.
 */
public class ChartOfAccountsExtDimPredefinedData {

    /**
     * Maps each column name to its zero-based slot in every row's data array, for example columns
     * [Code, Name] give Code→0 and Name→1.
     */
    private final ImmutableMap<String, Integer> columns;

    /**
     * Holds rows keyed by account id, with the input order kept within each key, so one account
     * can own several rows.
     */
    private final ImmutableListMultimap<UUID, ChartOfAccountsExtDimPredefinedDataRow> data;

    public ChartOfAccountsExtDimPredefinedData(List<String> columns,
                                               List<ChartOfAccountsExtDimPredefinedDataRow> rows) {
        checkNotNull(columns, "columns must not be null");
        checkNotNull(rows, "rows must not be null");
        // Both lists may be empty, since allMatch is true on an empty stream. With three columns,
        // a row whose data has length 2 fails with IllegalArgumentException.
        checkArgument(rows.stream().allMatch(row -> row.data.length == columns.size()),
                "All data rows must have %s size (number of columns)", columns.size());
        ImmutableMap.Builder<String, Integer> columnsBuilder = ImmutableMap.builder();
        for (int i = 0; i < columns.size(); i++) {
            columnsBuilder.put(columns.get(i), i);
        }
        // build() throws IllegalArgumentException if a column name occurs twice.
        this.columns = columnsBuilder.build();
        // Multimaps.index groups rows by account id. The constructor's null checks on rows ensure
        // no key is null.
        this.data = Multimaps.index(rows, ChartOfAccountsExtDimPredefinedDataRow::getAccountPredefinedId);
    }

    /**
     * @param column имя колонки
     * @return true, если таблица данных содержит колонку с указанным именем, false - иначе.
     */
    public boolean hasColumn(String column) {
        return columns.containsKey(column);
    }

    /**
     * Возвращает идентификаторы предопределенных счетов, которые содержит данная коллекция
     */
    public Set<UUID> getAccountIds() {
        // Gives each distinct account id once, in first-seen order, or an empty set when there are
        // no rows.
        return data.keySet();
    }

    public ImmutableList<ChartOfAccountsExtDimPredefinedDataRow> getItems(UUID accountPredefinedId) {
        // ImmutableListMultimap.get returns an empty list, never null, for an account with no
        // rows.
        return data.get(accountPredefinedId);
    }

    public List<UUID> getCharacteristicIds(UUID accountPredefinedId) {
        // Lists ids in the same order as getItems, keeps duplicates, and is empty for an unknown
        // account.
        return data.get(accountPredefinedId).stream().map(ChartOfAccountsExtDimPredefinedDataRow::getCharacteristicKindPredefinedId).collect(Collectors.toList());
    }

    public int getColumnIndex(String columnName) {
        checkNotNull(columnName, "columnName must not be null");
        // An unknown column throws IllegalArgumentException instead of returning null, so the
        // unboxing below never meets null.
        checkArgument(columns.containsKey(columnName),
                "Chart of account ext dims predefined data has not column \"%s\"", columnName);
        return columns.get(columnName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChartOfAccountsExtDimPredefinedData)) {
            return false;
        }

        ChartOfAccountsExtDimPredefinedData that = (ChartOfAccountsExtDimPredefinedData) o;

        if (!columns.equals(that.columns)) {
            return false;
        }
        // Both the column positions and every account's row list, in order, must match.
        return data.equals(that.data);

    }

    @Override
    public int hashCode() {
        int result = columns.hashCode();
        // Combines the two parts with the usual factor 31, keeping the result consistent with
        // equals.
        result = 31 * result + data.hashCode();
        return result;
    }

    /**
     * Элемент таблицы предопределенных данных для плана счетов с дополнительными измерениями.
     */
    public static class ChartOfAccountsExtDimPredefinedDataRow {

        private final UUID accountPredefinedId;
        private final UUID characteristicKindPredefinedId;
        /**
         * The array is stored as passed, and getData returns that same array, so writing to it
         * changes this row's equality and hash.
         */
        private final Object[] data;

        public ChartOfAccountsExtDimPredefinedDataRow(UUID accountPredefinedId, UUID characteristicKindPredefinedId,
                                                      Object[] data) {
            checkNotNull(accountPredefinedId, "accountPredefinedId must not be null");
            checkNotNull(characteristicKindPredefinedId, "characteristicKindPredefinedId must not be null");
            checkNotNull(data, "data must not be null");
            this.accountPredefinedId = accountPredefinedId;
            this.characteristicKindPredefinedId = characteristicKindPredefinedId;
            this.data = data;
        }

        public UUID getAccountPredefinedId() {
            return accountPredefinedId;
        }

        public UUID getCharacteristicKindPredefinedId() {
            return characteristicKindPredefinedId;
        }

        public Object[] getData() {
            return data;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ChartOfAccountsExtDimPredefinedDataRow)) {
                return false;
            }

            ChartOfAccountsExtDimPredefinedDataRow that = (ChartOfAccountsExtDimPredefinedDataRow) o;

            if (!accountPredefinedId.equals(that.accountPredefinedId)) {
                return false;
            }
            if (!characteristicKindPredefinedId.equals(that.characteristicKindPredefinedId)) {
                return false;
            }
            // deepEquals compares nested arrays element by element, not by reference.
            return Arrays.deepEquals(data, that.data);

        }

        @Override
        public int hashCode() {
            int result = accountPredefinedId.hashCode();
            result = 31 * result + characteristicKindPredefinedId.hashCode();
            // deepHashCode matches deepEquals, so rows with equal nested contents hash alike.
            result = 31 * result + Arrays.deepHashCode(data);
            return result;
        }
    }
}
