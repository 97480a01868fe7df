/*
 * Drives the entity-level comparison of an old and a new configuration model, and serves as the
 * context handed to entity, filter, control and relation converters. processEntity turns each
 * new-model entity into one migration per row source, builds its attribute expressions through a
 * fresh AttributeComparisonContext, then collects the entity's controls. Because converters
 * receive this object, they may call getMigrations for another entity, which processes that entity
 * on demand. The processed and in-progress sets make each entity run once and reject cycles.
 * Relation groups for each model are computed when requested, merging overlapping groups.
 */
package com._1c.dmf.internal.comparator;

import com._1c.dmf.comparator.ComparatorException;
import com._1c.dmf.comparator.IAttributeComparisonContext;
import com._1c.dmf.comparator.IConfigurationModelIndex;
import com._1c.dmf.comparator.IEntityComparisonContext;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IOldEntitiesModelParameterHolder;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.internal.comparator.parameterholders.NewEntityParameterHolder;
import com._1c.dmf.internal.comparator.parameterholders.OldEntitiesModelParameterHolder;
import com._1c.dmf.internal.comparator.parameterholders.OldEntityParameterHolder;
import com._1c.dmf.model.changes.Control;
import com._1c.dmf.model.changes.Migration;
import com._1c.dmf.model.configuration.ConfigurationModel;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.entities.ExtZone;
import com._1c.dmf.model.expressions.Expressions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

@SuppressWarnings("WeakerAccess")
public class ComparisonProcess implements IComparisonProcess, IEntityComparisonContext {
    private final IConverterManager converterManager;
    private final ConfigurationModel oldConfigurationModel;
    private final ConfigurationModelIndex oldConfigurationModelIndex;
    private final ConfigurationModel newConfigurationModel;
    private final ConfigurationModelIndex newConfigurationModelIndex;

    /**
     * Controls from all processed entities. getProcessedControls returns this set itself, not a
     * copy.
     */
    private final Set<Control> processedControls = Sets.newHashSet();
    /**
     * processedEntities marks the entities processed, also those that got no migration;
     * inProcessEntities marks entities whose processing has started but not finished.
     */
    private final SetMultimap<Entity, Migration> processedMigrations = HashMultimap.create();
    private final Set<Entity> processedEntities = Sets.newHashSet();
    private final Set<Entity> inProcessEntities = Sets.newHashSet();

    /**
     * Создает контекст сравнения конфигураций на уровне сущностей.
     *
     * @param converterManager      менеджер конвертеров
     * @param oldConfigurationModel исходная конфигурация
     * @param newConfigurationModel конфигурация, на которую происходит миграция
     */
    public ComparisonProcess(IConverterManager converterManager, ConfigurationModel oldConfigurationModel,
                             ConfigurationModel newConfigurationModel) {
        checkNotNull(converterManager, "converterManager must not be null");
        checkNotNull(oldConfigurationModel, "oldConfigurationModel must not be null");
        checkNotNull(newConfigurationModel, "newConfigurationModel must not be null");

        this.converterManager = converterManager;
        this.oldConfigurationModel = oldConfigurationModel;
        // Both indexes are built once per process and shared with every attribute context created
        // later.
        this.oldConfigurationModelIndex = ConfigurationModelIndex.createIndex(oldConfigurationModel);
        this.newConfigurationModel = newConfigurationModel;
        this.newConfigurationModelIndex = ConfigurationModelIndex.createIndex(newConfigurationModel);
    }

    @Override
    public IOldEntitiesModelParameterHolder getOldModel(@Nullable ExtZone extZone) {
        return new OldEntitiesModelParameterHolder(oldConfigurationModel.getEntitiesModel(), extZone);
    }

    @Override
    public Set<Migration> getMigrations(Entity entity) {
        // Migrations exist only for new-model entities. The entity's owning model is compared by
        // identity.
        checkArgument(entity.getModel() == newConfigurationModel.getEntitiesModel(),
            "Entity \"%s\" must be from new configuration model", entity);
        // Asking for an unprocessed entity runs its full processing first, so the answer does not
        // depend on the order in which entities are reached. An entity whose converters produce no
        // row sources yields an empty set.
        if (processedEntities.contains(entity)) {
            return processedMigrations.get(entity);
        } else {
            processEntity(entity);
            return processedMigrations.get(entity);
        }
    }

    @Override
    public Set<Migration> getProcessedMigrations() {
        // Flattens the migrations of all entities into a new set.
        return processedMigrations.values().stream().collect(Collectors.toSet());
    }

    @Override
    public Set<Control> getProcessedControls() {
        return processedControls;
    }

    @Override
    public Set<ImmutableSet<Entity>> getSourceEntityRelations() {
        // Old-model entities are wrapped with the old-entity holder, and new-model ones below with
        // the new-entity holder, so relation converters can tell which side they are inspecting.
        return createRelationGroups(oldConfigurationModel, OldEntityParameterHolder::new);
    }

    @Override
    public Set<ImmutableSet<Entity>> getTargetEntityRelations() {
        return createRelationGroups(newConfigurationModel, NewEntityParameterHolder::new);
    }

    @Override
    public void processEntity(Entity entity) {

        // Repeat calls are no-ops, for example from the main loop after an entity was already
        // processed through getMigrations.
        if (processedEntities.contains(entity)) {
            return;
        }

        // An entity that has started but not finished is being requested from within its own
        // processing. Examples: a converter of A asks for A's migrations, or A needs B and B needs
        // A.
        if (inProcessEntities.contains(entity)) {
            throw new ComparatorException(IMessagesList.Messages.entity_is_already_in_process(entity));
        }

        inProcessEntities.add(entity);

        NewEntityParameterHolder entityHolder = new NewEntityParameterHolder(entity);
        // Each entity converter may contribute any number of row sources. All of them are
        // concatenated in stream order, and each one becomes one migration.
        List<IRowSourceParameterHolder> rowSources = converterManager
            .getConvertersForEntity(this, entityHolder)
            .flatMap(converter -> converter.createRowSources(this, entityHolder).stream())
            .collect(Collectors.toList());

        for (IRowSourceParameterHolder rowSource : rowSources) {
            // A fresh attribute context per row source keeps the expression cache specific to that
            // row source.
            IAttributeComparisonContext attributeComparisonContext = new AttributeComparisonContext(converterManager,
                oldConfigurationModel,
                oldConfigurationModelIndex,
                newConfigurationModel,
                newConfigurationModelIndex,
                entity,
                rowSource);

            // The filter is the AND of all filter converters' filters, folded left to right, or
            // null when none apply. The parent reference comes from the row source only for
            // entities that have a parent. Maps.toMap calls getConvertExpression for every
            // attribute immediately and rejects null values, so each attribute must receive an
            // expression.
            Migration migration = Migration.migration(
                entity,
                rowSource.getRowSource(),
                converterManager.getFilterConverters(attributeComparisonContext, entityHolder)
                    .map(f -> f.createFilter(attributeComparisonContext, entityHolder))
                    .reduce(Expressions::and)
                    .orElse(null),
                entity.hasParent() ?
                    rowSource.getParentReferenceExpression() :
                    null,
                Maps.toMap(
                    entity.getAttributes(),
                    attributeComparisonContext::getConvertExpression));

            processedMigrations.put(entity, migration);
        }

        // The migrations are complete, so control converters may ask for them.
        processedEntities.add(entity);

        // создание контролей
        processedControls.addAll(converterManager
            .getControlConverters(this, entityHolder)
            .map(converter -> converter.createControl(this, entityHolder))
            .collect(Collectors.toList()));

        inProcessEntities.remove(entity);
    }

    @Override
    public ConfigurationModel getOldConfigurationModel() {
        return oldConfigurationModel;
    }

    @Override
    public IConfigurationModelIndex getOldConfigurationModelIndex() {
        return oldConfigurationModelIndex;
    }

    @Override
    public ConfigurationModel getNewConfigurationModel() {
        return newConfigurationModel;
    }

    @Override
    public IConfigurationModelIndex getNewConfigurationModelIndex() {
        return newConfigurationModelIndex;
    }

    /**
     * Создание групп связанных сущностей.
     *
     * @param model                   конфигурация, в которой создаются группы
     * @param parameterHolderCreator  функция создания параметра-носителя для сущности
     * @return группы связанных сущностей
     */
    private ImmutableSet<ImmutableSet<Entity>> createRelationGroups(ConfigurationModel model,
                                                                    Function<Entity, IEntityParameterHolder>
                                                                        parameterHolderCreator) {
        // Groups are kept in a list so overlapping ones can be removed and merged during the scan.
        // An entity whose relation converters return nothing gets no group of its own.
        List<ImmutableSet<Entity>> groups = Lists.newArrayList();

        for (Entity entity : model.getEntitiesModel()) {
            IEntityParameterHolder parameterHolder = parameterHolderCreator.apply(entity);

            // The related sets of all applicable converters are united, starting from an empty
            // set.
            Set<Entity> relatedEntities = converterManager
                .getRelationsConverters(this, parameterHolder)
                .map(converter -> converter.getRelatedEntities(this, parameterHolder))
                .reduce(Collections.emptySet(), Sets::union);
            if (!relatedEntities.isEmpty()) {
                ImmutableSet.Builder<Entity> newGroup = ImmutableSet.<Entity>builder()
                    .add(entity)
                    .addAll(relatedEntities);
                // A group overlaps when it already holds this entity or shares any related entity.
                // Worked example: A related to {B} gives {A, B}. Then C related to {B} overlaps
                // it, so {A, B} is removed and {C, B, A} is added. D related to {E} stays a
                // separate group {D, E}.
                List<ImmutableSet<Entity>> relatedGroups = groups.stream()
                    .filter(group ->
                        group.contains(entity)
                            || !Sets.intersection(group, relatedEntities).isEmpty()
                    )
                    .collect(Collectors.toList());
                if (!relatedGroups.isEmpty()) {
                    // удаляем связанные группы и включаем их в новую самую большую
                    groups.removeAll(relatedGroups);
                    relatedGroups.forEach(newGroup::addAll);
                }
                groups.add(newGroup.build());
            }
        }

        // Copying into a set also drops identical groups.
        return ImmutableSet.copyOf(groups);
    }

}
