/*
 * Names one computed column of a projection. The constructor rejects a null name with
 * NullPointerException.
 */
package com._1c.dmf.source.columns;

import com.google.common.base.Preconditions;

/**
 * Колонка {@link com._1c.dmf.source.ProjectionSource проекции}, заданная именем.
 */
public class Column {

    private final String name;

    public Column(String name) {
        this.name = Preconditions.checkNotNull(name, "name must not be null");
    }

    public String getName() {
        return name;
    }
}
