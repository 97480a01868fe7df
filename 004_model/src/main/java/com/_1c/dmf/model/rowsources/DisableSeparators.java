package com._1c.dmf.model.rowsources;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.UUID;

/**
 * A row source read across the areas of the given separators rather than within one area.
 */
public class DisableSeparators extends RowSource {

    private final RowSource rowSource;
    private final ImmutableSet<UUID> disabledSeparatorIds;

    DisableSeparators(RowSource rowSource, Set<UUID> disabledSeparatorIds) {
        Preconditions.checkNotNull(rowSource, "rowSource must not be null");
        this.rowSource = rowSource;
        this.disabledSeparatorIds = ImmutableSet.copyOf(disabledSeparatorIds);
    }

    public RowSource getRowSource() {
        return rowSource;
    }

    public Set<UUID> getDisabledSeparatorIds() {
        return disabledSeparatorIds;
    }
}
