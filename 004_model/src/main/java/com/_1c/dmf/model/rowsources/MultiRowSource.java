package com._1c.dmf.model.rowsources;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Several row sources side by side, as in FROM a, b: every combination of their rows.
 */
public class MultiRowSource extends RowSource {

    private final ImmutableList<RowSource> rowSources;

    MultiRowSource(List<RowSource> rowSources) {
        this.rowSources = ImmutableList.copyOf(rowSources);
    }

    public List<RowSource> getRowSources() {
        return rowSources;
    }
}
