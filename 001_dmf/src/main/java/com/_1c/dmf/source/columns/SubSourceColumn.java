package com._1c.dmf.source.columns;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Открывает подисточник с идентификатором {@code id}; его внешняя строка отвечает на {@link ExternalColumn}
 * значениями {@code parameters} (значения могут быть {@code null}).
 */
public class SubSourceColumn {

    private final UUID id;
    private final Map<UUID, Object> parameters;

    public SubSourceColumn(UUID id, Map<UUID, Object> parameters) {
        this.id = Preconditions.checkNotNull(id, "id must not be null");
        this.parameters = Collections.unmodifiableMap(new HashMap<>(parameters));
    }

    public UUID getId() {
        return id;
    }

    public Map<UUID, Object> getParameters() {
        return parameters;
    }
}
