package com._1c.dmf.source.columns;

import com.google.common.base.Preconditions;

import java.util.UUID;

/**
 * Параметр, переданный подисточнику колонкой {@link SubSourceColumn}; читается из внешней строки подисточника.
 */
public class ExternalColumn {

    private final UUID id;

    public ExternalColumn(UUID id) {
        this.id = Preconditions.checkNotNull(id, "id must not be null");
    }

    public UUID getId() {
        return id;
    }
}
