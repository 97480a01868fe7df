package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IEntitiesModelParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.RowSources;
import com.google.common.base.Preconditions;

/**
 * Обёртка для сущности.
 * Предоставляет вспомогательные методы для работы с сущностью.
 */
public class EntityWrapper {

    /**
     * The fields are protected so subclasses can reach the comparison context and the holder
     * directly.
     */
    protected final IComparisonContext context;
    protected final IEntityParameterHolder parameterHolder;

    /**
     * Создает обертку для параметров {@link IEntityParameterHolder} и контекста операции сравнения моделей
     * {@link IComparisonContext}.
     */
    protected EntityWrapper(IComparisonContext context, IEntityParameterHolder parameterHolder) {
        // Null arguments are rejected at construction, so the methods below never see a null
        // context or holder.
        Preconditions.checkNotNull(context, "context must not be null");
        Preconditions.checkNotNull(parameterHolder, "parameterHolder must not be null");

        this.context = context;
        this.parameterHolder = parameterHolder;
    }

    /**
     * Создает ссылку на сущность.
     */
    public FromEntityReference createEntityReference() {
        // This is a row-source reference to the wrapped entity, usable in expressions and queries.
        return RowSources.fromEntity(parameterHolder.getEntity());
    }

    /**
     * Возвращает {@link IEntityParameterHolder}.
     */
    public IEntityParameterHolder parameterHolder() {
        return parameterHolder;
    }

    /**
     * Возвращает собственно сущность.
     */
    public Entity entity() {
        return parameterHolder.getEntity();
    }

    /**
     * Проверяет включен ли режим совместимости, начиная с указанной версии.
     * Например для проверки enterprise 8.3.2 используется {@code VERSION_8_3_2}.
     */
    public boolean isCompatibilityEnabled(CompatibilityMode version) {
        // The cast assumes the holder's owner is an entities-model holder; any other owner causes
        // ClassCastException.
        IEntitiesModelParameterHolder owner = parameterHolder.getOwner();
        return owner.getEntitiesModel().getCompatibilityMode().checkCompatibility(version);
    }
}
