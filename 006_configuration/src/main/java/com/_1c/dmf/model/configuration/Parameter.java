/*
 * Holds a named parameter whose value may be absent. ParameterBuilder rejects a null or empty name
 * and a null value, so a null value field only means setValue was never called. hasValue reports
 * that case; getValue throws ModelException for it rather than returning null.
 */
package com._1c.dmf.model.configuration;

import com._1c.dmf.model.ModelException;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * A named parameter of an entity or attribute, with or without a value.
 */
public final class Parameter<T> {

	private final String name;
	private final T value;

	private Parameter(String name, T value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public boolean hasValue() {
		return value != null;
	}

	/**
	 * Throws ModelException for a parameter without a value; see hasValue.
	 */
	public T getValue() {
		if (value == null) {
			throw new ModelException(IMessagesList.Messages.parameter_has_no_value(name));
		}
		return value;
	}

	public static class ParameterBuilder {

		private final String name;
		private Object value;

		private ParameterBuilder(String name) {
			Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name must not be null or empty");
			this.name = name;
		}

		public static ParameterBuilder parameter(String name) {
			return new ParameterBuilder(name);
		}

		public ParameterBuilder setValue(Object value) {
			Preconditions.checkNotNull(value, "value must not be null");
			this.value = value;
			return this;
		}

		/**
		 * The builder keeps the value as Object, so the result is typed Parameter<?>; if setValue
		 * is called more than once, the last value wins.
		 */
		public Parameter<?> build() {
			return new Parameter<>(name, value);
		}
	}
}
