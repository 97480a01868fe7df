/*
 * Pairs a main source with sub-sources keyed by UUID. Sources.sourceWithSubSources creates it,
 * rejecting a null main source and storing an immutable copy of the map, which also refuses null
 * keys or values.
 */
package com._1c.dmf.source;

import java.util.Map;
import java.util.UUID;

/**
 * Основной источник, строки которого открывают подисточники колонками
 * {@link com._1c.dmf.source.columns.SubSourceColumn}.
 */
public class SourceWithSubSources extends Source {

    private final Source mainSource;
    private final Map<UUID, Source> subSources;

    SourceWithSubSources(Source mainSource, Map<UUID, Source> subSources) {
        this.mainSource = mainSource;
        this.subSources = subSources;
    }

    public Source getMainSource() {
        return mainSource;
    }

    public Map<UUID, Source> getSubSources() {
        return subSources;
    }
}
