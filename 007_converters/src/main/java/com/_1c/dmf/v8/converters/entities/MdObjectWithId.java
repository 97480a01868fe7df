/*
 * Extends the metadata-object wrapper for tables whose rows carry an id attribute, and checks that
 * attribute at construction. Accessors look up per-row attributes on the same holder by parameter:
 * id, predefined id, metadata flag, parent and marked. predefinedIdExpression builds the
 * expression that identifies a predefined row for a given reference to this entity. The
 * compatibility mode decides which form that expression takes.
 */
package com._1c.dmf.v8.converters.entities;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.rowsources.EntityReference;
import com._1c.dmf.v8.converters.parameters.Parameters;

import javax.annotation.Nullable;

import static com._1c.dmf.model.expressions.Expressions.attribute;
import static com._1c.dmf.model.expressions.Expressions.refIdToBinary;
import static com.google.common.base.Preconditions.checkArgument;

public class MdObjectWithId extends MdObject {

	/**
	 * @throws IllegalArgumentException
	 */
	public static MdObjectWithId mdObjectWithId(IComparisonContext context, IEntityParameterHolder parameterHolder) {
		return new MdObjectWithId(context, parameterHolder);
	}

	/**
	 * @throws IllegalArgumentException
	 */
	protected MdObjectWithId(IComparisonContext context, IEntityParameterHolder parameterHolder) {
		super(context, parameterHolder);
		// tryFind yields null when ID is missing, and that null becomes an
		// IllegalArgumentException; super has already checked MD_OBJECT_ID.
		checkArgument(parameterHolder.tryFind(context, Parameters.ID) != null,
				"entity \"%s\" must have id attribute", parameterHolder);
	}

	/**
	 * Возвращает атрибут, содержащий идентификатор строки таблицы
	 */
	public Attribute id() {
		return parameterHolder.<IAttributeParameterHolder>find(context, Parameters.ID).getAttribute();
	}

	public Attribute predefinedId() {
		// Unlike ID, PREDEFINED_ID is not checked in the constructor, so find is the only guard.
		return parameterHolder.<IAttributeParameterHolder>find(context, Parameters.PREDEFINED_ID).getAttribute();
	}

	/**
	 * Возвращает признак предопределённой строки
	 */
	public Attribute isMetadata() {
		return parameterHolder.<IAttributeParameterHolder>find(context, Parameters.IS_METADATA).getAttribute();
	}

	/**
	 * Возвращает поле, содержащее идентификатор предопределённой строки
	 */
	@SuppressWarnings("UseOfObsoleteCompatibilityMode")
	public Expression predefinedIdExpression(EntityReference entityReference) {
		// The attributes from id() and predefinedId() belong to this entity, so a reference to any
		// other entity throws IllegalArgumentException instead of producing a mismatched
		// expression.
		checkArgument(entityReference.getEntity().equals(parameterHolder.getEntity()),
				"entityReference must refer to %s entity", parameterHolder.getEntity().getName());
		// With VERSION_8_3_2 compatibility enabled, the row's own id converted by refIdToBinary
		// serves as the predefined id; otherwise the separate PREDEFINED_ID attribute is read.
		return isCompatibilityEnabled(CompatibilityMode.VERSION_8_3_2)
				? refIdToBinary(attribute(entityReference, id()))
				: attribute(entityReference, predefinedId());
	}

	/**
	 * Возвращает атрибут, содержащий идентификатор родителя строки таблицы
	 */
	@Nullable
	public Attribute parentId() {
		// PARENT is optional, and a holder without it yields null rather than failing;
		// ReferenceConverter requires a PARENT item only when HIERARCHICAL is true.
		IAttributeParameterHolder parentId = parameterHolder.tryFind(context, Parameters.PARENT);
		return parentId != null ? parentId.getAttribute() : null;
	}

	public Attribute marked() {
		return parameterHolder.<IAttributeParameterHolder>find(context, Parameters.MARKED).getAttribute();
	}
}
