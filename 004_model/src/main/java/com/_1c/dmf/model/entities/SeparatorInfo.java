/*
 * Defines the separators of an entity in two steps. SeparatorInfoBuilder.separator checks the id
 * and the attribute name, and build binds the name to the entity's attribute. The independent flag
 * passes unchanged from the builder to the result.
 */
package com._1c.dmf.model.entities;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.UUID;

/**
 * A separator of an entity: the attribute that holds the separated area of each row.
 */
public class SeparatorInfo {

	private final UUID separatorId;
	private final Attribute attribute;
	private final boolean independent;

	private SeparatorInfo(UUID separatorId, Attribute attribute, boolean independent) {
		this.separatorId = separatorId;
		this.attribute = attribute;
		this.independent = independent;
	}

	public UUID getSeparatorId() {
		return separatorId;
	}

	public Attribute getAttribute() {
		return attribute;
	}

	public boolean isIndependent() {
		return independent;
	}

	public static class SeparatorInfoBuilder {

		private final UUID separatorId;
		private final String attributeName;
		private final boolean independent;

		private SeparatorInfoBuilder(UUID separatorId, String attributeName, boolean independent) {
			// Both checks run inside separator(...), so a null id or an empty name fails before
			// any entity is involved.
			Preconditions.checkNotNull(separatorId, "separatorId must not be null");
			Preconditions.checkArgument(!Strings.isNullOrEmpty(attributeName), "attributeName must not be null or empty");
			this.separatorId = separatorId;
			this.attributeName = attributeName;
			this.independent = independent;
		}

		public static SeparatorInfoBuilder separator(UUID separatorId, String attributeName, boolean independent) {
			return new SeparatorInfoBuilder(separatorId, attributeName, independent);
		}

		/**
		 * Resolves the attribute through the entity, so an unknown name throws
		 * IllegalArgumentException.
		 */
		public SeparatorInfo build(Entity entity) {
			// Only the attribute name is resolved against the entity; the id and the flag are
			// copied as given.
			return new SeparatorInfo(separatorId, entity.getAttributeByName(attributeName), independent);
		}
	}
}
