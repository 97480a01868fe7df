/*
 * Holds the set of data exchanges, each given by an id and the name of its reference table. The
 * constructor copies the given iterable into an immutable set. Entries are equal when their ids
 * match, so a repeated id keeps only its first entry.
 */
package com._1c.dmf.v8.converters.parameters.changerec;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.UUID;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Параметр, содержащий информацию об обменах данными.
 */
public class DataExchanges {

    private Set<DataExchangeInfo> exchanges;

    public DataExchanges(Iterable<DataExchangeInfo> exchanges) {
        checkNotNull(exchanges, "exchanges must not be null");
        // ImmutableSet.copyOf drops later duplicates and rejects null elements with a
        // NullPointerException, so the stored set has unique ids in first-seen order.
        this.exchanges = ImmutableSet.copyOf(exchanges);
    }

    public Set<DataExchangeInfo> getExchanges() {
        return exchanges;
    }

    /**
     * Информация об обмене данными. Содержит идентификатор
     * и имя таблицы ссылок.
     */
    public static class DataExchangeInfo {
        private UUID id;
        private String refTable;

        public DataExchangeInfo(UUID id, String refTable) {
            checkNotNull(id, "id must not be null");
            checkNotNull(refTable, "refTable must not be null");
            this.id = id;
            this.refTable = refTable;
        }

        public UUID getId() {
            return id;
        }

        public String getRefTable() {
            return refTable;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof DataExchangeInfo)) {
                return false;
            }
            final DataExchangeInfo that = (DataExchangeInfo) o;
            // refTable is ignored here, so two entries with the same id but different table names
            // count as one.
            return id.equals(that.id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }
}
