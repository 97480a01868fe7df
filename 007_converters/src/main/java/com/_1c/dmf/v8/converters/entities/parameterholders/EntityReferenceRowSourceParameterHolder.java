/*
 * Adapts an entity parameter holder into a row source parameter holder whose row source is an
 * entity reference built from that holder's entity. Lookups by name, by marker or by parameter
 * value go to the entity holder. Each attribute holder found is wrapped in an inner item that
 * builds its expression against the same entity reference and reports this holder as its owner.
 * Parameter checks, parameter values and the parent are passed through unchanged. The reference is
 * created once in the constructor and shared by every wrapper, so all item expressions point at
 * one row source instance.
 */
package com._1c.dmf.v8.converters.entities.parameterholders;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.comparator.predicates.IRowSourceItem;
import com._1c.dmf.comparator.predicates.IRowSourceParameterHolder;
import com._1c.dmf.comparator.predicates.NamedParameterPointer;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.rowsources.EntityReference;
import com._1c.dmf.model.rowsources.RowSource;
import com._1c.dmf.model.rowsources.RowSources;
import com.google.common.base.Preconditions;

import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Virtual row source based on source entities
 */
public class EntityReferenceRowSourceParameterHolder implements IRowSourceParameterHolder {

	private final IEntityParameterHolder entityParameterHolder;
	private final EntityReference entityReference;

	EntityReferenceRowSourceParameterHolder(IEntityParameterHolder entityParameterHolder) {
		Preconditions.checkNotNull(entityParameterHolder, "entityParameterHolder must not be null");
		this.entityParameterHolder = entityParameterHolder;
		// Built once, so getRowSource, the parent reference expression and every item expression
		// use this same reference object.
		this.entityReference = RowSources.fromEntity(entityParameterHolder.getEntity());
	}

	@Override
	@Nullable
	public IRowSourceItem getItemByName(String name) {
		IAttributeParameterHolder attribute = entityParameterHolder.getItemByName(name);
		// Yields null when the entity has no attribute of that name, instead of passing null to
		// the wrapper constructor, which would reject it.
		return attribute != null ? new RowSourceItemWrapper(attribute) : null;
	}

	@Override
	public Expression getParentReferenceExpression() {
		return Expressions.parentRef(entityReference);
	}

	public RowSource getRowSource() {
		return entityReference;
	}

	@Override
	public Stream<? extends IRowSourceItem> getItems() {
		// Wrapping happens as the stream is consumed, and each call makes new wrapper objects, so
		// items from two calls are never the same instances.
		return this.entityParameterHolder.getItems().map(attribute -> new RowSourceItemWrapper(attribute));
	}

	@Override
	@Nullable
	public <V> IRowSourceItem tryFind(IComparisonContext context, NamedParameterPointer<V> parameterPointer, V value) {
		IAttributeParameterHolder result = entityParameterHolder.tryFind(context, parameterPointer, value);
		// A null result from the entity holder is passed on as null rather than wrapped.
		return result != null ? new RowSourceItemWrapper(result) : null;
	}

	@Override
	@Nullable
	public IRowSourceItem tryFind(IComparisonContext context, NamedParameterPointer<Object> markerParameter) {
		IAttributeParameterHolder result = entityParameterHolder.tryFind(context, markerParameter);
		return result != null ? new RowSourceItemWrapper(result) : null;
	}

	@Override
	public IRowSourceItem find(IComparisonContext context, NamedParameterPointer<Object> markerParameter) {
		// The result is wrapped without a null check, so a null from the entity holder makes the
		// wrapper precondition throw NullPointerException.
		return new RowSourceItemWrapper(
				entityParameterHolder.find(context, markerParameter));
	}

	@Override
	public <V> IRowSourceItem find(IComparisonContext context, NamedParameterPointer<V> parameterPointer, V value) {
		return new RowSourceItemWrapper(
				entityParameterHolder.find(context, parameterPointer, value));
	}

	public boolean hasParameter(IComparisonContext context, String name) {
		return this.entityParameterHolder.hasParameter(context, name);
	}

	@SuppressWarnings("unchecked")
	public <V> V getParameterValue(IComparisonContext context, String name) {
		// The cast is unchecked because of erasure, so a wrong V only fails with
		// ClassCastException where the caller uses the value.
		return (V) entityParameterHolder.getParameterValue(context, name);
	}

	@Nullable
	@Override
	public IEntityParameterHolder getParent() {
		return entityParameterHolder.getParent();
	}

	/**
	 * A non-static inner class, so it can read the enclosing entityReference and return the
	 * enclosing holder as its owner.
	 */
	private class RowSourceItemWrapper implements IRowSourceItem {

		private final IAttributeParameterHolder attributeParameterHolder;

		private RowSourceItemWrapper(IAttributeParameterHolder attributeParameterHolder) {
			Preconditions.checkNotNull(attributeParameterHolder, "attributeParameterHolder must not be null");
			this.attributeParameterHolder = attributeParameterHolder;
		}

		@Override
		public Expression getExpression() {
			// Rebuilt on each call from the shared entity reference and the wrapped attribute, so
			// the attribute is always addressed through this row source.
			return Expressions.attribute(entityReference, attributeParameterHolder.getAttribute());
		}

		@Override
		public DataTypeList getTypes() {
			return attributeParameterHolder.getTypes();
		}

		@Override
		public boolean isNullable() {
			return attributeParameterHolder.isNullable();
		}

		public String getName() {
			return attributeParameterHolder.getName();
		}

		@Override
		public IRowSourceParameterHolder getOwner() {
			// The enclosing instance, which is the holder that created this wrapper.
			return EntityReferenceRowSourceParameterHolder.this;
		}
		
		public boolean hasParameter(IComparisonContext context, String name) {
			return attributeParameterHolder.hasParameter(context, name);
		}
		
		@SuppressWarnings("unchecked")
		public <V> V getParameterValue(IComparisonContext context, String name) {
			return (V) attributeParameterHolder.getParameterValue(context, name);
		}
	}
}
