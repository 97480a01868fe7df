/*
 * Holds a built entities model together with the parameter collections attached to its entities
 * and attributes. The nested builder records parameters under an entity name and a locality id,
 * where a null id means global. The entities model is built and those keys are resolved to real
 * Entity and Attribute objects only when build() is called. Any name that does not resolve at that
 * point fails with ModelException. On the finished model, lookups for entities or attributes that
 * got no parameters fall back to a shared empty collection.
 */
package com._1c.dmf.model.configuration;

import static com._1c.dmf.model.configuration.IMessagesList.Messages;

import com._1c.dmf.model.ModelException;
import com._1c.dmf.model.configuration.Parameter.ParameterBuilder;
import com._1c.dmf.model.configuration.ParameterCollection.ParameterCollectionBuilder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.EntitiesModel;
import com._1c.dmf.model.entities.EntitiesModel.EntitiesModelBuilder;
import com._1c.dmf.model.entities.Entity;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import com.google.common.collect.Table.Cell;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Модель конкретной конфигурации 1С:Предприятие.
 *
 */
public class ConfigurationModel {

	private final EntitiesModel entitiesModel;

	/**
	 * Contains only entities that received at least one parameter through the builder; every other
	 * entity is served by the empty collection in getParameters.
	 */
	private final ImmutableMap<Entity, ParameterCollection> entitiesParameters;

	private final ImmutableMap<Attribute, ParameterCollection> attributeParameters;

	private ConfigurationModel(EntitiesModel entitiesModel, ImmutableMap<Entity, ParameterCollection> entitiesParameters,
			ImmutableMap<Attribute, ParameterCollection> attributeParameters) {
		super();
		Preconditions.checkNotNull(entitiesModel, "entitiesModel must not be null");
		Preconditions.checkNotNull(entitiesParameters, "entitiesParameters must not be null");
		Preconditions.checkNotNull(attributeParameters, "attributeParameters must not be null");
		this.entitiesModel = entitiesModel;
		this.entitiesParameters = entitiesParameters;
		this.attributeParameters = attributeParameters;
	}

	public EntitiesModel getEntitiesModel() {
		return entitiesModel;
	}

	/**
	 * Returns an empty collection for an entity that had no parameters added to the builder.
	 */
	public ParameterCollection getParameters(Entity entity) {
		return entitiesParameters.getOrDefault(entity, ParameterCollection.emtpy());
	}

	/**
	 * Returns an empty collection for an attribute that had no parameters added to the builder.
	 */
	public ParameterCollection getParameters(Attribute attribute) {
		return attributeParameters.getOrDefault(attribute, ParameterCollection.emtpy());
	}

	public static class ConfigurationModelBuilder {

		/**
		 * Sentinel column standing for "global": a null localityId passed to add maps here, and so
		 * does every entity whose isGlobal() is true, so both sides of the lookup in build meet on
		 * the same key.
		 */
		private static final long GLOBAL_LOCALITY_ID = Long.MIN_VALUE;

		private EntitiesModelBuilder entitiesModel;

		/**
		 * Row is the entity name and column the locality id; repeated add calls for the same pair
		 * append to the one builder in that cell.
		 */
		private Table<String, Long, ParameterCollectionBuilder> entityParameters = HashBasedTable.create();

		/**
		 * Same keys as entityParameters, but each cell maps attribute names to their own builders,
		 * so one entity cell can carry parameters for several attributes.
		 */
		private Table<String, Long, Map<String, ParameterCollectionBuilder>> attributeParameters = HashBasedTable
				.create();

		private ConfigurationModelBuilder(EntitiesModelBuilder entitiesModel) {
			super();
			Preconditions.checkNotNull(entitiesModel, "entitiesModel must not be null");
			this.entitiesModel = entitiesModel;
		}

		public static ConfigurationModelBuilder configurationModel(EntitiesModelBuilder entitiesModel) {
			return new ConfigurationModelBuilder(entitiesModel);
		}

		/**
		 * The entity name is not checked against the model here; an unknown name only fails later
		 * in build(). For example, add("Doc", null, p) stores p in cell ("Doc", Long.MIN_VALUE).
		 */
		public ConfigurationModelBuilder add(String entityName, @Nullable Long localityId,
				ParameterBuilder parameter) {
			Preconditions.checkArgument(!Strings.isNullOrEmpty(entityName), "entityName must not be null or empty");
			Preconditions.checkNotNull(parameter, "parameter must not be null");
			long notNullId = notNullLocalityId(localityId);
			// Get-or-create, so the first parameter for a pair creates the cell and later ones
			// reuse it.
			ParameterCollectionBuilder entityParams = entityParameters.get(entityName, notNullId);
			if (entityParams == null) {
				entityParams = ParameterCollectionBuilder.parameterCollection();
				entityParameters.put(entityName, notNullId, entityParams);
			}
			entityParams.add(parameter);
			return this;
		}

		/**
		 * Neither the entity nor the attribute is resolved here; both are looked up and can fail
		 * only in build().
		 */
		public ConfigurationModelBuilder add(String entityName, @Nullable Long localityId, String attributeName,
				ParameterBuilder parameter) {
			Preconditions.checkArgument(!Strings.isNullOrEmpty(entityName), "entityName must not be null or empty");
			Preconditions.checkArgument(!Strings.isNullOrEmpty(attributeName),
					"attributeName must not be null or empty");
			Preconditions.checkNotNull(parameter, "parameter must not be null");
			long notNullId = notNullLocalityId(localityId);
			Map<String, ParameterCollectionBuilder> attrParamMap = attributeParameters.get(entityName, notNullId);
			if (attrParamMap == null) {
				attrParamMap = Maps.newHashMap();
				attributeParameters.put(entityName, notNullId, attrParamMap);
			}
			ParameterCollectionBuilder attrParams = attrParamMap.get(attributeName);
			if (attrParams == null) {
				attrParams = ParameterCollectionBuilder.parameterCollection();
				attrParamMap.put(attributeName, attrParams);
			}
			attrParams.add(parameter);
			return this;
		}

		public ConfigurationModel build() {
			// The entities model is built first so that the names recorded by add can be resolved
			// against the final Entity objects.
			EntitiesModel model = entitiesModel.build();
			ImmutableMap.Builder<Entity, ParameterCollection> entParameters = ImmutableMap.builder();
			ImmutableMap.Builder<Attribute, ParameterCollection> attrParameters = ImmutableMap.builder();

			Table<String, Long, Entity> entityMap = createEntityMap(model);
			// Each cell becomes one map entry; the first pair that does not resolve throws
			// ModelException, which aborts the whole build, so no partial model is returned.
			for (Cell<String, Long, ParameterCollectionBuilder> cell : entityParameters.cellSet()) {
				entParameters.put(getEntity(entityMap, cell.getRowKey(), cell.getColumnKey()), cell.getValue().build());
			}
			for (Cell<String, Long, Map<String, ParameterCollectionBuilder>> cell : attributeParameters.cellSet()) {
				Entity entity = getEntity(entityMap, cell.getRowKey(), cell.getColumnKey());
				cell.getValue()
						.forEach((attributeName, builder) -> attrParameters.put(getAttribute(entity, attributeName),
								builder.build()));
			}

			return new ConfigurationModel(model, entParameters.build(), attrParameters.build());
		}

		private Table<String, Long, Entity> createEntityMap(EntitiesModel entitiesModel) {
			ImmutableTable.Builder<String, Long, Entity> result = ImmutableTable.builder();
			for (Entity entity : entitiesModel) {
				// Non-global entities are keyed by their ext zone's locality id.
				// ImmutableTable.Builder.build rejects two entities that share both a name and
				// this key with IllegalArgumentException.
				result.put(entity.getName(), entity.isGlobal() ? GLOBAL_LOCALITY_ID : entity.getExtZone().getLocalityId(),
						entity);
			}
			return result.build();
		}

		private long notNullLocalityId(@Nullable Long localityId) {
			return localityId == null ? GLOBAL_LOCALITY_ID : localityId;
		}

		/**
		 * Both the name and the locality must match. For example, parameters added for ("Doc", 5)
		 * fail when "Doc" exists only as a global entity, because that entity sits under
		 * Long.MIN_VALUE.
		 */
		private Entity getEntity(Table<String, Long, Entity> entityMap, String entityName, Long localityId) {
			Entity entity = entityMap.get(entityName, localityId);
			if (entity == null) {
				throw new ModelException(Messages.entity_does_not_present_in_configuration_model(entityName));
			}
			return entity;
		}

		/**
		 * Checking hasAttribute first turns a missing name into a ModelException that names both
		 * the attribute and the entity.
		 */
		private Attribute getAttribute(Entity entity, String attributeName) {
			if (!entity.hasAttribute(attributeName)) {
				throw new ModelException(Messages.attribute_does_not_present_in_entity(attributeName, entity));
			}
			return entity.getAttributeByName(attributeName);
		}

	}

}
