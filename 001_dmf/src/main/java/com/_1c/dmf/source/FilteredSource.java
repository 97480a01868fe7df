/*
 * Declarative filter step: holds a source and a row predicate. Sources.filteredSource creates it
 * and rejects either argument when null.
 */
package com._1c.dmf.source;

import java.util.function.Predicate;

/**
 * Строки первоначального источника, удовлетворяющие условию.
 */
public class FilteredSource extends Source {

    private final Source source;
    private final Predicate<IRow> filter;

    FilteredSource(Source source, Predicate<IRow> filter) {
        this.source = source;
        this.filter = filter;
    }

    public Source getSource() {
        return source;
    }

    public Predicate<IRow> getFilter() {
        return filter;
    }
}
