/*
 * Defines entity indexes in two steps. IndexBuilder.index checks the name and that at least one
 * attribute name is given, and build later resolves those names against an entity into Attribute
 * objects. The resulting Index keeps the attributes in the order the names were given, and
 * toString prints the name followed by that list.
 */
package com._1c.dmf.model.entities;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

/**
 * An index of an entity over some of its attributes.
 */
public class Index {

	private final String name;
	private final ImmutableList<Attribute> attributes;

	private Index(String name, ImmutableList<Attribute> attributes) {
		this.name = name;
		this.attributes = attributes;
	}

	@Override
	public String toString() {
		return name + attributes;
	}

	public static class IndexBuilder {

		private final String name;
		private final List<String> attributeNames;

		private IndexBuilder(String name, List<String> attributeNames) {
			Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name must not be null or empty");
			// Calling index("i") with no names fails here with "index i must have attributes".
			Preconditions.checkArgument(!attributeNames.isEmpty(), "index %s must have attributes", name);
			this.name = name;
			this.attributeNames = attributeNames;
		}

		public static IndexBuilder index(String name, String... attributeNames) {
			// Arrays.asList keeps the order of the varargs array, and that order becomes the
			// index's attribute order.
			return new IndexBuilder(name, Arrays.asList(attributeNames));
		}

		/**
		 * Resolves the attribute names through the entity, so an unknown name throws
		 * IllegalArgumentException.
		 */
		public Index build(Entity entity) {
			return new Index(name, attributeNames.stream().map(entity::getAttributeByName)
					.collect(ImmutableList.toImmutableList()));
		}
	}
}
