/*
 * Describes how one entity is filled: which rows it is read from, an optional row filter, and an
 * expression for each attribute. A parent reference expression is required exactly when the entity
 * has a parent, and every attribute in the expression map must belong to this entity. The
 * constructor enforces these rules and throws IllegalArgumentException when one is broken.
 */
package com._1c.dmf.model.changes;

import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.rowsources.RowSource;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nullable;

public class Migration
{
	private final Entity entity;
	private final RowSource rowSource;
	private final BooleanExpression filter;
	private final Expression parentReferenceExpression;
	private final ImmutableMap<Attribute, Expression> attributeExpressions;

	public static Migration migration(Entity entity, RowSource rowSource, @Nullable BooleanExpression filter,
									  @Nullable Expression parentReferenceExpression,
									  Map<Attribute, Expression> expressions)
	{
		return new Migration(entity, rowSource, filter, parentReferenceExpression, ImmutableMap.copyOf(expressions));
	}

	private Migration(Entity entity, RowSource rowSource, @Nullable BooleanExpression filter,
					  @Nullable Expression parentReferenceExpression,
					  ImmutableMap<Attribute, Expression> attributeExpressions)
	{
		Preconditions.checkNotNull(entity, "entity must not be null");
		Preconditions.checkNotNull(rowSource, "rowSource must not be null");
		Preconditions.checkNotNull(attributeExpressions, "attributeExpressions must not be null");
		// Together with the next check, this makes a parent reference expression present exactly
		// when the entity has a parent: a child entity without one, or a root entity with one, is
		// rejected.
		Preconditions.checkArgument(!entity.hasParent() || parentReferenceExpression != null,
						"parentReferenceExpression must not be null because entity \"%s\" has parent", entity);
		Preconditions.checkArgument(entity.hasParent() || parentReferenceExpression == null,
						"parentReferenceExpression must be null because entity \"%s\" has not parent", entity);
		// An empty map passes this check, so a migration may define no attribute expressions at
		// all.
		Preconditions.checkArgument(attributeExpressions.keySet().stream().allMatch(attribute -> attribute.getEntity().equals(entity)),
						"All attribute from attributeExpression must refer to entity \"%s\"", entity);
		this.entity = entity;
		this.rowSource = rowSource;
		this.filter = filter;
		this.parentReferenceExpression = parentReferenceExpression;
		this.attributeExpressions = attributeExpressions;
	}

	public Entity getEntity()
	{
		return entity;
	}

	public RowSource getRowSource()
	{
		return rowSource;
	}

	@Nullable
	public BooleanExpression getFilter()
	{
		return filter;
	}

	@Nullable
	public Expression getParentReferenceExpression()
	{
		return parentReferenceExpression;
	}

	public Expression getAttributeExpression(Attribute attribute)
	{
		// Returns null for any attribute that has no expression in the map.
		return attributeExpressions.get(attribute);
	}

	@Override
	public String toString()
	{
		// Only the entity name is printed, so two migrations of one entity look the same.
		return entity.getName();
	}
}
