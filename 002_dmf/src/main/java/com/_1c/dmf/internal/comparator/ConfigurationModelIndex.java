/*
 * Precomputes lookups from parameter names, and from name and value pairs, to the entities of a
 * configuration model, and per entity to its attributes, so converters need not scan the model.
 * createIndex walks every entity and attribute once, filling mutable list builders, then freezes
 * everything into immutable maps and tables. The instance is not changed afterwards. The four
 * getters only read these structures and return empty collections for an unknown name or pair.
 */
package com._1c.dmf.internal.comparator;

import com._1c.dmf.comparator.IConfigurationModelIndex;
import com._1c.dmf.model.configuration.ConfigurationModel;
import com._1c.dmf.model.configuration.Parameter;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.Entity;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;
import com.google.common.collect.Tables;

import java.util.Collection;
import java.util.Collections;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Индекс конфигурации.
 */
public class ConfigurationModelIndex implements IConfigurationModelIndex {

    private final ImmutableListMultimap<String, Entity> entitiesParameterIndex;
    private final ImmutableTable<String, Object, ImmutableList<Entity>> entitiesParameterValuesIndex;
    private final ImmutableMap<Entity, ImmutableListMultimap<String, Attribute>> attributeParameterIndex;
    private final ImmutableMap<Entity, ImmutableTable<String, Object, ImmutableList<Attribute>>>
            attributeParameterValuesIndex;


    /**
     * Создает индекс конфигурации.
     * <p>
     * Предназначение индекса: быстро получить сущности, атрибуты и другие концепты, на основании
     * явно заданных на них параметров, без необходимости последовательного перебора концептов и поиска параметра.
     *
     * @param configurationModel конфигурация
     * @return индекс конфигурации
     */
    public static ConfigurationModelIndex createIndex(ConfigurationModel configurationModel) {
        checkNotNull(configurationModel, "configurationModel must not be null");
        // Maps each name to its entities in model order. An entity is listed once for each
        // parameter with that name that it carries.
        ImmutableListMultimap.Builder<String, Entity> entitiesParameterIndex
                = ImmutableListMultimap.builder();
        // Cells hold list builders while scanning, and they are built into lists only at the end.
        Table<String, Object, ImmutableList.Builder<Entity>> entitiesValuesTable = HashBasedTable.create();
        ImmutableMap.Builder<Entity, ImmutableListMultimap<String, Attribute>> attributeParameterIndex
                = ImmutableMap.builder();
        ImmutableMap.Builder<Entity, ImmutableTable<String, Object, ImmutableList<Attribute>>>
                attributeParameterValuesIndex = ImmutableMap.builder();
        for (Entity entity : configurationModel.getEntitiesModel()) {
            for (Parameter<?> param : configurationModel.getParameters(entity)) {
                // Every parameter is indexed by name whether or not it has a value, and only
                // valued ones reach the value table. Example: E1 and E2 both carrying parameter x
                // with value 1 end up in cell (x, 1) as [E1, E2]. E3, whose x has no value,
                // appears only under x.
                entitiesParameterIndex.put(param.getName(), entity);
                if (param.hasValue()) {
                    // The builder for a name and value pair is created the first time the pair is
                    // seen. Values are matched by equals and hashCode.
                    if (!entitiesValuesTable.contains(param.getName(), param.getValue())) {
                        entitiesValuesTable.put(param.getName(), param.getValue(), ImmutableList.builder());
                    }
                    entitiesValuesTable.get(param.getName(), param.getValue()).add(entity);
                }
            }

            ImmutableListMultimap.Builder<String, Attribute> entityAttributeParameterIndex =
                    ImmutableListMultimap.builder();
            // Attribute tables are built per entity, so equal parameters on attributes of
            // different entities never share a cell.
            Table<String, Object, ImmutableList.Builder<Attribute>> attributeValuesTable = HashBasedTable.create();
            for (Attribute attribute : entity.getAttributes()) {
                for (Parameter<?> param : configurationModel.getParameters(attribute)) {
                    entityAttributeParameterIndex.put(param.getName(), attribute);
                    if (param.hasValue()) {
                        if (!attributeValuesTable.contains(param.getName(), param.getValue())) {
                            attributeValuesTable.put(param.getName(), param.getValue(),
                                    ImmutableList.builder());
                        }
                        attributeValuesTable.get(param.getName(), param.getValue()).add(attribute);
                    }
                }
            }
            attributeParameterIndex.put(entity, entityAttributeParameterIndex.build());
            // Tables.transformValues builds each cell's list lazily, and ImmutableTable.copyOf
            // turns the results into a fixed table.
            attributeParameterValuesIndex.put(entity,
                    ImmutableTable.copyOf(Tables.transformValues(attributeValuesTable,
                            ImmutableList.Builder::build)));
        }
        // Every entity of the model gets an entry in both per-entity maps, even one with no
        // attribute parameters.
        return new ConfigurationModelIndex(entitiesParameterIndex.build(),
                ImmutableTable.copyOf(Tables.transformValues(entitiesValuesTable, ImmutableList.Builder::build)),
                attributeParameterIndex.build(), attributeParameterValuesIndex.build());
    }

    private ConfigurationModelIndex(
            ImmutableListMultimap<String, Entity> entitiesParameterIndex,
            ImmutableTable<String, Object, ImmutableList<Entity>> entitiesParameterValuesIndex,
            ImmutableMap<Entity, ImmutableListMultimap<String, Attribute>> attributeParameterIndex,
            ImmutableMap<Entity, ImmutableTable<String, Object, ImmutableList<Attribute>>>
                    attributeParameterValuesIndex
    ) {
        checkNotNull(entitiesParameterIndex, "entitiesParameterIndex must not be null");
        checkNotNull(entitiesParameterValuesIndex, "entitiesParameterValuesIndex must not be null");
        checkNotNull(attributeParameterIndex, "attributeParameterIndex must not be null");
        checkNotNull(attributeParameterValuesIndex, "attributeParameterValuesIndex must not be null");

        this.entitiesParameterIndex = entitiesParameterIndex;
        this.entitiesParameterValuesIndex = entitiesParameterValuesIndex;
        this.attributeParameterIndex = attributeParameterIndex;
        this.attributeParameterValuesIndex = attributeParameterValuesIndex;
    }

    @Override
    public Collection<Entity> getEntitiesWithParameter(String paramName) {
        // ImmutableListMultimap returns an empty list for an unknown name.
        return entitiesParameterIndex.get(paramName);
    }

    @Override
    public Collection<Entity> getEntitiesWithParameterValue(String paramName, Object value) {
        // The contains check is needed because an ImmutableTable returns null for a missing cell.
        // An empty list is returned instead.
        if (!entitiesParameterValuesIndex.contains(paramName, value)) {
            return Collections.emptyList();
        } else {
            return entitiesParameterValuesIndex.get(paramName, value);
        }
    }

    @Override
    public Collection<Attribute> getAttributesWithParameter(Entity entity, String paramName) {
        // Precondition: the entity must belong to the indexed model, since only its entities have
        // an entry in the per-entity map.
        return attributeParameterIndex.get(entity).get(paramName);
    }

    @Override
    public Collection<Attribute> getAttributesWithParameterValue(Entity entity, String paramName, Object value) {
        // Uses the same empty-list fallback as for entities, applied to the entity's own attribute
        // table.
        if (!attributeParameterValuesIndex.get(entity).contains(paramName, value)) {
            return Collections.emptyList();
        } else {
            return attributeParameterValuesIndex.get(entity).get(paramName, value);
        }
    }
}
