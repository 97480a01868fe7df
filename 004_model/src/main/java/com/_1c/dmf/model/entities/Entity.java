/*
 * Holds one immutable entity definition, built only through EntityBuilder. The builder gathers
 * attribute, index and separator builders, a parent name, a locality id and separator values.
 * build checks the given parent against the parent name and then runs the constructor. The
 * constructor builds each child, passing in the entity itself, and derives lookup maps, the single
 * REF SELF attribute and the locality zone. An entity with no locality id is global.
 */
package com._1c.dmf.model.entities;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com._1c.dmf.model.ModelException;
import com._1c.dmf.model.entities.Attribute.AttributeBuilder;
import com._1c.dmf.model.entities.Index.IndexBuilder;
import com._1c.dmf.model.entities.SeparatorInfo.SeparatorInfoBuilder;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

public class Entity {

	private final EntitiesModel model;
	private final String name;
	private final String dataSegment;
	private final String indexSegment;
	private final ImmutableList<Attribute> attributes;
	private final ImmutableList<Index> indexes;
	private final Entity parent;
	/**
	 * Holds the only attribute marked REF SELF, or null. A parent entity must have one.
	 */
	private final Attribute refSelf;
	private final ImmutableList<SeparatorInfo> separators;
	private final ImmutableList<SeparatorInfo> independentSeparators;
	private final ExtZone extZone;
	private final ImmutableMap<String, Attribute> nameAttributeIndex;
	private final ImmutableMap<UUID, SeparatorInfo> separatorsIndex;

	/**
	 * Children are built in a fixed order: attributes and their name index are assigned first,
	 * then indexes, then separators. So index and separator builders get an entity whose
	 * attributes are already set, while its separators and zone are still unset.
	 */
	private Entity(EntitiesModel model, String name, String dataSegment, String indexSegment,
			List<AttributeBuilder> attributes, List<IndexBuilder> indexes, @Nullable Entity parent,
			List<SeparatorInfoBuilder> separators, @Nullable Long localityId, Map<UUID, String> separatorValues) {
		checkNotNull(model, "model must not be null");
		checkNotNull(name, "name must not be null");
		checkNotNull(attributes, "attributes must not be null");
		checkNotNull(indexes, "indexes must not be null");
		checkNotNull(separators, "separators must not be null");
		// Without this check, a child could point at a parent that lacks a REF SELF attribute.
		checkArgument(parent == null || parent.hasRefSelf(),
				"Parent entity (%s) of this (%s) must have ref self attribute", parent, name);

		this.model = model;
		this.name = name;
		this.dataSegment = dataSegment;
		this.indexSegment = indexSegment;
		this.parent = parent;

		ImmutableList.Builder<Attribute> attributesBuilder = ImmutableList.builder();
		ImmutableMap.Builder<String, Attribute> nameAttributeIndexBuilder = ImmutableMap.builder();
		Attribute refSelf = null;
		for (AttributeBuilder ab : attributes) {
			Attribute attribute = ab.build(this);
			if (attribute.isRefSelf()) {
				// A second REF SELF attribute fails the build at once, so refSelf holds at most
				// one attribute.
				if (refSelf != null)
					throw new ModelException(IMessagesList.Messages.entity_must_contain_only_one_ref_self_attribute(name));
				refSelf = attribute;
			}
			attributesBuilder.add(attribute);

			nameAttributeIndexBuilder.put(attribute.getName(), attribute);
		}
		this.attributes = attributesBuilder.build();
		// ImmutableMap.Builder.build throws IllegalArgumentException if two attributes share a
		// name, so names are unique within an entity.
		this.nameAttributeIndex = nameAttributeIndexBuilder.build();
		this.refSelf = refSelf;

		ImmutableList.Builder<Index> indexesBuilder = ImmutableList.builder();
		for (IndexBuilder indexBuilder : indexes) {
			indexesBuilder.add(indexBuilder.build(this));
		}
		this.indexes = indexesBuilder.build();

		ImmutableList.Builder<SeparatorInfo> separatorsBuilder = ImmutableList.builder();
		ImmutableList.Builder<SeparatorInfo> independentSeparatorsBuilder = ImmutableList.builder();
		for (SeparatorInfoBuilder separatorInfoBuilder : separators) {
			SeparatorInfo separatorInfo = separatorInfoBuilder.build(this);
			separatorsBuilder.add(separatorInfo);
			if (separatorInfo.isIndependent()) {
				independentSeparatorsBuilder.add(separatorInfo);
			}
		}
		this.separators = separatorsBuilder.build();
		this.independentSeparators = independentSeparatorsBuilder.build();
		// Maps.uniqueIndex throws IllegalArgumentException on a repeated separator id, so every id
		// maps to exactly one separator.
		this.separatorsIndex = Maps.uniqueIndex(this.separators, SeparatorInfo::getSeparatorId);

		// With a locality id, the entity gets a zone built from the id and the separator values.
		// Without one, any separator value is an error; with no values either, extZone stays null
		// and the entity is global.
		if (localityId != null) {
			this.extZone = ExtZone.extZone(localityId, separatorValues);

		} else {
			if (!separatorValues.isEmpty()) {
				throw new ModelException(IMessagesList.Messages.entity_must_have_locality_id(name));

			} else {
				this.extZone = null;
			}
		}
	}

	public EntitiesModel getModel() {
		return model;
	}

	public String getName() {
		return name;
	}

	public String getDataSegment() {
		return dataSegment;
	}

	public String getIndexSegment() {
		return indexSegment;
	}

	public ImmutableList<Attribute> getAttributes() {
		return attributes;
	}

	public ImmutableList<Index> getIndexes() {
		return indexes;
	}

	/**
	 * Unlike a plain map lookup, an unknown name throws IllegalArgumentException instead of
	 * returning null. Call hasAttribute first when the name may be absent.
	 */
	public Attribute getAttributeByName(String name) {
		checkNotNull(name, "name must not be null");
		checkArgument(nameAttributeIndex.containsKey(name), "Entity \"%s\" does not contain attribute with name \"%s\"",
				this, name);

		return nameAttributeIndex.get(name);
	}

	public boolean hasAttribute(String attributeName) {
		return nameAttributeIndex.containsKey(attributeName);
	}

	public boolean hasRefSelf() {
		return refSelf != null;
	}

	public Attribute getRefSelf() {
		checkState(refSelf != null, "Entity \"%s\" does not have attribute with REF SELF type", this);
		return refSelf;
	}

	@Nullable
	public Entity getParent() {
		return parent;
	}

	public boolean hasParent() {
		return parent != null;
	}

	/**
	 * Child entities are not stored here; the owning model answers for them.
	 */
	public ImmutableList<Entity> getNestedEntities() {
		return getModel().getNestedEntities(this);
	}

	public ImmutableList<SeparatorInfo> getSeparators() {
		return separators;
	}

	/**
	 * Независимые разделители сущности; список может быть пустым
	 */
	public ImmutableList<SeparatorInfo> getIndependentSeparators() {
		return independentSeparators;
	}

	public boolean hasSeparator(UUID id) {
		return separatorsIndex.containsKey(id);
	}

	/**
	 * Throws NoSuchElementException for an unknown id, so callers never get null. Use hasSeparator
	 * to test first.
	 */
	public SeparatorInfo getSeparator(UUID id) {
		SeparatorInfo si = separatorsIndex.get(id);
		if (si == null) {
			throw new NoSuchElementException(IMessagesList.Messages.entity_has_no_separator_with_id(name, id));
		}
		return si;
	}

	/**
	 * An entity is global exactly when the constructor left extZone null, that is, when no
	 * locality id was set.
	 */
	public boolean isGlobal() {
		return extZone == null;
	}

	@Nullable
	public ExtZone getExtZone() {
		return extZone;
	}

	@Nullable
	public Long getLocalityId() {
		// Null for a global entity; otherwise the zone's locality id.
		return extZone != null ? extZone.getLocalityId() : null;
	}

	@Override
	public String toString() {
		// Returns the bare name; the check messages in this class print entities this way.
		return name;
	}

	/**
	 * Accumulates parts in mutable lists and a map; nothing is validated across parts until build
	 * runs the Entity constructor.
	 */
	public static class EntityBuilder {
		public static EntityBuilder entity(String name) {
			return new EntityBuilder(name);
		}

		private String name;
		private String dataSegment;
		private String indexSegment;
		/**
		 * getAttributes returns this list itself, so callers may edit it before build.
		 */
		private List<AttributeBuilder> attributes = Lists.newArrayList();
		private List<IndexBuilder> indexes = Lists.newArrayList();
		private String parentName;
		private List<SeparatorInfoBuilder> separators = Lists.newArrayList();
		private Long localityId;
		private Map<UUID, String> extZoneSeparatorValues = Maps.newHashMap();

		private EntityBuilder(String name) {
			checkArgument(!Strings.isNullOrEmpty(name), "name must not be null or empty");
			this.name = name;
		}

		public EntityBuilder add(AttributeBuilder attribute) {
			checkNotNull(attribute, "attribute must not be null");
			attributes.add(attribute);
			return this;
		}

		public EntityBuilder remove(AttributeBuilder attributeBuilder) {
			checkNotNull(attributeBuilder, "attributeBuilder must not be null");
			// Removes only the first element equal to the argument; a builder that is not in the
			// list leaves it unchanged.
			attributes.remove(attributeBuilder);
			return this;
		}

		public EntityBuilder add(IndexBuilder index) {
			checkNotNull(index, "index must not be null");
			indexes.add(index);
			return this;
		}

		public EntityBuilder add(SeparatorInfoBuilder separator) {
			checkNotNull(separator, "separator must not be null");
			separators.add(separator);
			return this;
		}

		public EntityBuilder setParent(@Nullable String parentName) {
			this.parentName = parentName;
			return this;
		}

		public EntityBuilder setDataSegment(@Nullable String dataSegment) {
			this.dataSegment = dataSegment;
			return this;
		}

		public EntityBuilder setIndexSegment(@Nullable String indexSegment) {
			this.indexSegment = indexSegment;
			return this;
		}

		/**
		 * Takes a primitive, so once a locality id is set it cannot be reset to null through this
		 * builder.
		 */
		public EntityBuilder setLocalityId(long localityId) {
			this.localityId = localityId;
			return this;
		}

		public EntityBuilder addExtZoneSeparatorValue(UUID separatorId, String value) {
			checkNotNull(separatorId, "separatorId must not be null");
			checkArgument(!Strings.isNullOrEmpty(value), "value must not be null or empty");
			// A second value for the same separator id replaces the first.
			extZoneSeparatorValues.put(separatorId, value);
			return this;
		}

		public String getName() {
			return name;
		}

		public Optional<String> getParentName() {
			return Optional.ofNullable(parentName);
		}

		public List<AttributeBuilder> getAttributes() {
			return attributes;
		}

		/**
		 * Null until setLocalityId is called; the constructor reads null as a global entity.
		 */
		public Long getLocalityId() {
			return localityId;
		}

		/**
		 * With a parent name set, the parent must exist and carry that name: for parent name
		 * "Doc", a parent named "Doc" passes and one named "Cat" throws ModelException. With no
		 * parent name, the given parent is not checked and is still passed on. Each call builds a
		 * new Entity from the same builders.
		 */
		public Entity build(EntitiesModel model, @Nullable Entity parent) {
			if (parentName != null) {
				if (parent == null) {
					throw new ModelException(IMessagesList.Messages.parent_must_be_defined(name));
				}
				if (!parentName.equals(parent.getName())) {
					throw new ModelException(IMessagesList.Messages.invalid_parent(parent, name));
				}
			}
			return new Entity(model, name, dataSegment, indexSegment, attributes, indexes, parent, separators,
					localityId, extZoneSeparatorValues);
		}
	}
}
