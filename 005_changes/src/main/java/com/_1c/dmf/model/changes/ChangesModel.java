/*
 * Bundles a source and a target entity model with the migrations between them, the controls to run
 * and, for each side, groups of related entities. The factory copies every collection into an
 * immutable set, and the private constructor rejects nulls and validates both relation sets
 * against their own model. Migrations are indexed by their entity once, at construction, so
 * per-entity lookups need no scan.
 */
package com._1c.dmf.model.changes;

import com._1c.dmf.model.ModelException;
import com._1c.dmf.model.entities.EntitiesModel;
import com._1c.dmf.model.entities.Entity;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

public class ChangesModel
{
	private final EntitiesModel source;
	private final ImmutableSet<ImmutableSet<Entity>> sourceEntityRelations;
	private final EntitiesModel target;
	private final ImmutableSet<ImmutableSet<Entity>> targetEntityRelations;
	private final ImmutableSet<Migration> migrations;
	private final ImmutableSet<Control> controls;
	private final ImmutableMap<Entity, ImmutableSet<Migration>> migrationMap;

	public static ChangesModel changesModel(EntitiesModel source,
											EntitiesModel target,
											Collection<Migration> migrations,
											Collection<Control> controls,
											Set<ImmutableSet<Entity>> sourceEntityRelations,
											Set<ImmutableSet<Entity>> targetEntityRelations)
	{
		return new ChangesModel(source, target,
				ImmutableSet.copyOf(migrations),
				ImmutableSet.copyOf(controls),
				ImmutableSet.copyOf(sourceEntityRelations),
				ImmutableSet.copyOf(targetEntityRelations)
		);
	}

	private ChangesModel(EntitiesModel source, EntitiesModel target,
						 ImmutableSet<Migration> migrations,
						 ImmutableSet<Control> controls,
						 ImmutableSet<ImmutableSet<Entity>> sourceEntityRelations,
						 ImmutableSet<ImmutableSet<Entity>> targetEntityRelations)
	{
		Preconditions.checkNotNull(source, "source must not be null");
		Preconditions.checkNotNull(target, "target must not be null");
		Preconditions.checkNotNull(migrations, "migrations must not be null");
		Preconditions.checkNotNull(controls, "controls must not be null");
		Preconditions.checkNotNull(sourceEntityRelations, "sourceEntityRelations must not be null");
		Preconditions.checkNotNull(targetEntityRelations, "targetEntityRelations must not be null");
		this.source = source;
		this.target = target;
		this.migrations = migrations;
		// groupingBy builds a map from entity to a list of migrations, and transformValues turns
		// each list into a set; copyOf makes the result fixed. For example, migrations A1 and A2
		// for entity A and B1 for entity B give {A: {A1, A2}, B: {B1}}. An entity with no
		// migration gets no key.
		this.migrationMap = ImmutableMap.copyOf(Maps.transformValues(
			this.migrations.stream().collect(Collectors.groupingBy(Migration::getEntity)),
			entityMigrations -> ImmutableSet.copyOf(entityMigrations)));
		this.controls = controls;
		this.sourceEntityRelations = checkRelations(source, sourceEntityRelations);
		this.targetEntityRelations = checkRelations(target, targetEntityRelations);
	}

	/**
	 * Returns the given set unchanged, or throws ModelException on the first entity that fails a
	 * check. The duplicate check scans every group for every entity, so the cost grows
	 * quadratically with the number of entities.
	 */
	private static ImmutableSet<ImmutableSet<Entity>> checkRelations(EntitiesModel entities,
																	 ImmutableSet<ImmutableSet<Entity>> relations)
	{
		for (ImmutableSet<Entity> relation : relations)
			for (Entity entity : relation)
			{
				// This is a reference comparison, so the entity must hold this exact model
				// instance; an equal but distinct model still fails.
				if (entity.getModel() != entities)
					throw new ModelException(IMessagesList.Messages.entity_does_not_belong_to_this_model(entity));
				// The group being iterated always counts once. For {{A, B}, {B, C}}, visiting B
				// finds two groups and throws.
				if (relations.stream().filter(group -> group.contains(entity)).count() > 1)
					throw new ModelException(IMessagesList.Messages.entity_must_be_present_in_only_one_relation(entity));
			}
		return relations;
	}

	public EntitiesModel getSource()
	{
		return source;
	}

	public EntitiesModel getTarget()
	{
		return target;
	}

	public ImmutableSet<Migration> getMigrations()
	{
		return migrations;
	}

	public Set<Migration> getMigrationsForEntity(Entity entity)
	{
		// An entity without migrations gets an empty set rather than null.
		return migrationMap.getOrDefault(entity, ImmutableSet.of());
	}

	public Set<Control> getControls()
	{
		return controls;
	}

	public ImmutableSet<ImmutableSet<Entity>> getSourceEntityRelations()
	{
		return sourceEntityRelations;
	}

	public ImmutableSet<ImmutableSet<Entity>> getTargetEntityRelations()
	{
		return targetEntityRelations;
	}
}
