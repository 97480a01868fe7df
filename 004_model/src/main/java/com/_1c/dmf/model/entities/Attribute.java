/*
 * Ties a named, typed field to the entity that owns it. AttributeBuilder validates the name and
 * type list first, and build(entity) later creates the Attribute for a given entity, so a field
 * can be described before its entity exists. Each build call yields a new Attribute, and the model
 * is reached through the entity.
 */
package com._1c.dmf.model.entities;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * A field of an entity. Attributes compare by identity, as their entity does.
 */
public class Attribute {

	private final Entity entity;
	private final String name;
	private final DataTypeList types;
	private final boolean nullable;

	/**
	 * Only the entity is checked here because name and types arrive from AttributeBuilder, whose
	 * constructor has already validated them.
	 */
	private Attribute(Entity entity, String name, DataTypeList types, boolean nullable) {
		Preconditions.checkNotNull(entity, "entity must not be null");
		this.entity = entity;
		this.name = name;
		this.types = types;
		this.nullable = nullable;
	}

	public Entity getEntity() {
		return entity;
	}

	public EntitiesModel getModel() {
		return entity.getModel();
	}

	public String getName() {
		return name;
	}

	public DataTypeList getTypes() {
		return types;
	}

	public boolean isNullable() {
		return nullable;
	}

	/**
	 * True for the attribute that identifies the entity's rows: its only type is a REF SELF type.
	 */
	public boolean isRefSelf() {
		// isSingleType must come first because getSingleType otherwise throws
		// IllegalStateException, so a list of REF SELF plus STRING gives false instead of
		// throwing.
		return types.isSingleType() && types.getSingleType().getRefType() == RefType.SELF;
	}

	@Override
	public String toString() {
		return entity + "." + name;
	}

	public static class AttributeBuilder {

		private final String name;
		private final DataTypeList types;
		private final boolean nullable;

		private AttributeBuilder(String name, DataTypeList types, boolean nullable) {
			Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name must not be null or empty");
			Preconditions.checkNotNull(types, "types must not be null");
			this.name = name;
			this.types = types;
			this.nullable = nullable;
		}

		public static AttributeBuilder attribute(String name, DataTypeList types, boolean nullable) {
			return new AttributeBuilder(name, types, nullable);
		}

		public Attribute build(Entity entity) {
			return new Attribute(entity, name, types, nullable);
		}
	}
}
