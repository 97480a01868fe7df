/*
 * Provides a read-only collection of parameters indexed by their names. ParameterCollectionBuilder
 * keeps ParameterBuilder instances in the order they were added and turns each one into a
 * Parameter only when build() is called. The finished collection answers lookups by name and
 * iterates in that same order.
 */
package com._1c.dmf.model.configuration;

import com._1c.dmf.model.configuration.Parameter.ParameterBuilder;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.AbstractCollection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ParameterCollection extends AbstractCollection<Parameter<?>> {

	/**
	 * A single instance is shared by every caller of emtpy(), which works because the collection
	 * exposes no way to change its contents.
	 */
	private static final ParameterCollection EMTPY_PARAMETER_COLLECTION = new ParameterCollection(
			Collections.emptyList());

	private final ImmutableMap<String, Parameter<?>> parameters;

	public static ParameterCollection emtpy() {
		return EMTPY_PARAMETER_COLLECTION;
	}

	private ParameterCollection(Iterable<Parameter<?>> parameters) {
		super();
		Preconditions.checkNotNull(parameters, "parameters must not be null");
		// The lazy transform from build() is evaluated here, once per builder. Guava's uniqueIndex
		// throws IllegalArgumentException if two parameters share a name, and it keeps their input
		// order.
		this.parameters = Maps.uniqueIndex(parameters, Parameter::getName);
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(String parameterName) {
		// A null or unknown name fails here with IllegalArgumentException. The cast to T is
		// unchecked, so a wrong expected type only surfaces as ClassCastException where the caller
		// uses the result.
		Preconditions.checkArgument(parameters.containsKey(parameterName),
				"Parameter collection does not contain parameter with name %s", parameterName);
		return (T) parameters.get(parameterName).getValue();
	}

	public boolean has(String name) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name must not be null or empty");
		return parameters.containsKey(name);
	}

	@Override
	public int size() {
		return parameters.size();
	}

	@Override
	public Iterator<Parameter<?>> iterator() {
		return parameters.values().iterator();
	}

	public static class ParameterCollectionBuilder {
		private List<ParameterBuilder> parameters = Lists.newArrayList();

		public static ParameterCollectionBuilder parameterCollection() {
			return new ParameterCollectionBuilder();
		}

		public ParameterCollectionBuilder add(ParameterBuilder parameter) {
			Preconditions.checkNotNull(parameter, "parameter must not be null");
			this.parameters.add(parameter);
			return this;
		}

		public ParameterCollection build() {
			// Every call to build() invokes build() again on each stored ParameterBuilder, so each
			// call produces new Parameter objects.
			return new ParameterCollection(Iterables.transform(parameters, ParameterBuilder::build));
		}
	}

}
