/*
 * Wraps a main source engine so that its rows can also answer sub-source columns. getRowSet runs
 * the main engine with the external row and wraps the resulting row set; next and close are passed
 * straight through. Each row from getRow is an adapter: a SubSourceColumn whose id is in the
 * sub-source map yields a fresh row set from that sub-source engine, and every other column is
 * read from the main row. The sub-source engine gets its external row from the column's own
 * parameters, not from the row passed to getRowSet.
 */
package com._1c.dmf.internal.sourceframework;

import com._1c.dmf.source.IRow;
import com._1c.dmf.source.IRowSet;
import com._1c.dmf.source.SourceException;
import com._1c.dmf.source.columns.ExternalColumn;
import com._1c.dmf.source.columns.SubSourceColumn;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Обработчик источника данных с подисточниками.
 *
 */
public class SourceWithSubSourcesEngine implements ISourceEngine {

    private final ISourceEngine mainSourceEngine;
    /**
     * Keyed by sub-source id and matched against SubSourceColumn.getId(); the constructor stores
     * the caller's map as is, so later changes to it are seen here.
     */
    private final Map<UUID, ISourceEngine> subSourceEngines;

    /**
     * Инициализирует обработчик источника.
     *
     * @param mainSourceEngine  основной источник, не {@code null}
     * @param subSourceEngines  подисточники, не {@code null}
     */
    public SourceWithSubSourcesEngine(final ISourceEngine mainSourceEngine,
            final Map<UUID, ISourceEngine> subSourceEngines) {
        Preconditions.checkNotNull(mainSourceEngine, "mainSourceEngine must not be null");
        Preconditions.checkNotNull(subSourceEngines, "subSourceEngines must not be null");
        this.mainSourceEngine = mainSourceEngine;
        this.subSourceEngines = subSourceEngines;
    }

    @Override
    public IRowSet getRowSet(@Nullable final IRow externalRow) {
        // The external row reaches only the main engine; sub-source engines are fed from the
        // parameters carried by each SubSourceColumn.
        return new RowSetWithSubSource(mainSourceEngine.getRowSet(externalRow));
    }

    private class RowSetWithSubSource implements IRowSet {
        private final IRowSet mainRowSet;

        private RowSetWithSubSource(final IRowSet mainRowSet) {
            Preconditions.checkNotNull(mainRowSet, "mainRowSet must not be null");
            this.mainRowSet = mainRowSet;
        }

        @Override
        public boolean next() {
            return mainRowSet.next();
        }

        @Override
        public IRow getRow() {
            // A new adapter is built on every call and reads the current main row, so it stays
            // valid only as long as the main row set allows.
            return new SubSourceRowAdapter(mainRowSet.getRow());
        }

        @Override
        public IRow getDetachedRow() {
            // Detaching is refused, so a caller that needs values after the next call to next()
            // must read them while the row set is positioned on that row.
            throw new SourceException(IMessagesList.Messages.row_cannot_be_detached());
        }

        @Override
        public void close() {
            mainRowSet.close();
        }

        private class SubSourceRowAdapter implements IRow {
            private final IRow mainRow;

            private SubSourceRowAdapter(final IRow mainRow) {
                Preconditions.checkNotNull(mainRow, "mainRow must not be null");
                this.mainRow = mainRow;
            }

            @Override
            public Object getObject(final Object column) {
                Preconditions.checkNotNull(column, "column must not be null");
                // A SubSourceColumn whose id is not in the map is not an error here: it falls
                // through and is looked up in the main row like any other column.
                if (column instanceof SubSourceColumn) {
                    SubSourceColumn subSource = (SubSourceColumn) column;
                    if (subSourceEngines.containsKey(subSource.getId())) {
                        // The sub-source engine is run again on every lookup, and each lookup
                        // returns a new IRowSet that the caller gets to own.
                        return subSourceEngines.get(subSource.getId())
                                .getRowSet(new IRow() {
                                    @Override
                                    public Object getObject(Object column) {
                                        Preconditions.checkNotNull(column, "column must not be null");
                                        SourceFrameworkPreconditions.checkColumnType(column, ExternalColumn.class);
                                        UUID paramId = ((ExternalColumn) column).getId();
                                        // containsKey tells an unknown parameter apart from one
                                        // mapped to null; get alone would return null in both
                                        // cases.
                                        if (!subSource.getParameters().containsKey(paramId)) {
                                            throw new SourceException(
                                                    IMessagesList.Messages.unknown_parameter(paramId));
                                        }
                                        return subSource.getParameters().get(paramId);
                                    }
                                });
                    }
                }
                return mainRow.getObject(column);
            }
        }
    }
}
