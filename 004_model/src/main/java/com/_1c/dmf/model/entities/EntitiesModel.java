package com._1c.dmf.model.entities;

import com._1c.dmf.model.entities.Entity.EntityBuilder;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The entities of one configuration and its compatibility mode. Iteration follows the order in
 * which the entities were added to the builder.
 */
public class EntitiesModel implements Iterable<Entity> {

	private final CompatibilityMode compatibilityMode;
	private final ImmutableList<Entity> entities;
	private final ImmutableListMultimap<Entity, Entity> nestedEntities;
	private final ImmutableSetMultimap<String, Entity> entitiesByName;

	/**
	 * Builds every entity with this model as its model, each parent before its nested entities. A
	 * parent is found by its name among the entities of the same locality.
	 */
	private EntitiesModel(CompatibilityMode compatibilityMode, List<EntityBuilder> builders) {
		this.compatibilityMode = compatibilityMode;
		Map<EntityBuilder, Entity> built = Maps.newIdentityHashMap();
		Map<List<Object>, Entity> byNameAndLocality = Maps.newHashMap();
		List<EntityBuilder> pending = Lists.newArrayList(builders);
		while (!pending.isEmpty()) {
			boolean progress = false;
			for (Iterator<EntityBuilder> it = pending.iterator(); it.hasNext(); ) {
				EntityBuilder builder = it.next();
				Entity parent = builder.getParentName()
						.map(parentName -> byNameAndLocality.get(Arrays.asList(parentName, builder.getLocalityId())))
						.orElse(null);
				if (builder.getParentName().isPresent() && parent == null) {
					continue;
				}
				Entity entity = builder.build(this, parent);
				built.put(builder, entity);
				byNameAndLocality.put(Arrays.asList(entity.getName(), entity.getLocalityId()), entity);
				it.remove();
				progress = true;
			}
			if (!progress) {
				// What is left has a parent that is missing or waits on its own child: building
				// without the parent throws ModelException.
				pending.get(0).build(this, null);
			}
		}
		this.entities = builders.stream().map(built::get).collect(ImmutableList.toImmutableList());
		ImmutableListMultimap.Builder<Entity, Entity> nested = ImmutableListMultimap.builder();
		entities.stream().filter(Entity::hasParent).forEach(entity -> nested.put(entity.getParent(), entity));
		this.nestedEntities = nested.build();
		this.entitiesByName = entities.stream()
				.collect(ImmutableSetMultimap.toImmutableSetMultimap(Entity::getName, entity -> entity));
	}

	public CompatibilityMode getCompatibilityMode() {
		return compatibilityMode;
	}

	@Override
	public Iterator<Entity> iterator() {
		return entities.iterator();
	}

	public Stream<Entity> stream() {
		return entities.stream();
	}

	/**
	 * The entities whose parent is the given one, in model order.
	 */
	public ImmutableList<Entity> getNestedEntities(Entity entity) {
		return nestedEntities.get(entity);
	}

	/**
	 * The global and local entities with that name.
	 */
	public Set<Entity> getEntitiesByName(String name) {
		return entitiesByName.get(name);
	}

	public Collection<Entity> getEntitiesByNameInLocalSchemas(String name) {
		return entitiesByName.get(name).stream().filter(entity -> !entity.isGlobal()).collect(Collectors.toList());
	}

	public static class EntitiesModelBuilder {

		private final CompatibilityMode compatibilityMode;
		private final List<EntityBuilder> entities = Lists.newArrayList();

		private EntitiesModelBuilder(CompatibilityMode compatibilityMode) {
			Preconditions.checkNotNull(compatibilityMode, "compatibilityMode must not be null");
			this.compatibilityMode = compatibilityMode;
		}

		public static EntitiesModelBuilder entitiesModel(CompatibilityMode compatibilityMode) {
			return new EntitiesModelBuilder(compatibilityMode);
		}

		public EntitiesModelBuilder add(EntityBuilder entity) {
			Preconditions.checkNotNull(entity, "entity must not be null");
			entities.add(entity);
			return this;
		}

		/**
		 * Each call builds a new model with new entities.
		 */
		public EntitiesModel build() {
			return new EntitiesModel(compatibilityMode, entities);
		}
	}
}
