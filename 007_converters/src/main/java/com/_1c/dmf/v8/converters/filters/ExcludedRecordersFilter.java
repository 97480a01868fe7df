package com._1c.dmf.v8.converters.filters;

import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.recorder.RecorderCollection;
import com._1c.dmf.v8.converters.parameters.recorder.RecorderCollection.RecorderInfo;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Drops the records of a register made by objects that are no longer its recorders: rows whose
 * RECORDER refers to the table of a removed recorder.
 */
public class ExcludedRecordersFilter extends ExcludedRefTablesFilter<RecorderCollection> {

    public ExcludedRecordersFilter() {
        super(Parameters.RECORDERS, Parameters.RECORDER);
    }

    @Override
    Set<String> excludedRefTables(RecorderCollection oldCollection, RecorderCollection newCollection) {
        // Recorders are matched by id; the table is the old recorder's.
        Set<UUID> kept = newCollection.getRecorders().stream().map(RecorderInfo::getId).collect(Collectors.toSet());
        return oldCollection.getRecorders().stream()
                .filter(recorder -> !kept.contains(recorder.getId()))
                .map(RecorderInfo::getEntityName)
                .collect(Collectors.toSet());
    }
}
