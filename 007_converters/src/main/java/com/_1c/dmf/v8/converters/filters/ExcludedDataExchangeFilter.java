package com._1c.dmf.v8.converters.filters;

import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.changerec.DataExchanges;
import com._1c.dmf.v8.converters.parameters.changerec.DataExchanges.DataExchangeInfo;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Drops the registrations of a change-record table for the exchange plans that no longer include
 * its object: rows whose ENDPOINT refers to such a plan.
 */
public class ExcludedDataExchangeFilter extends ExcludedRefTablesFilter<DataExchanges> {

    public ExcludedDataExchangeFilter() {
        super(Parameters.DATA_EXCHANGES, Parameters.ENDPOINT);
    }

    @Override
    Set<String> excludedRefTables(DataExchanges oldCollection, DataExchanges newCollection) {
        // DataExchangeInfo equals by id, so the difference compares the plans by id.
        return Sets.difference(oldCollection.getExchanges(), newCollection.getExchanges()).stream()
                .map(DataExchangeInfo::getRefTable)
                .collect(Collectors.toSet());
    }
}
