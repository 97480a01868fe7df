package com._1c.dmf.v8.converters.entities.accounting;

import static com._1c.dmf.v8.converters.parameters.Parameters.*;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IEntitiesModelParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.RowSources;
import com._1c.dmf.v8.converters.entities.ChartOfAccountsExtDimUtils;
import com._1c.dmf.v8.converters.entities.EntityWrapper;
import com._1c.dmf.v8.converters.entities.MdObjectWithId;
import com._1c.dmf.v8.converters.parameters.predefineddata.ChartOfAccountsExtDimPredefinedData;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Wrapper for ChartOfAccounts extension dimensions entity.
 * <p>
 * Use methods of this class to construct expressions for converters, to
 * guarantee consistent conversion and relations among entities and entity
 * parameters.
 */
public class ChartOfAccountExtDimensions extends EntityWrapper {
	/**
	 * Creates new instance.
	 *
	 * @param context context to use
	 * @param entity entity to wrap
	 * @return new instance
	 */
	public static ChartOfAccountExtDimensions chartOfAccountExtDimensions(IComparisonContext context,
			IEntityParameterHolder entity) {
		return new ChartOfAccountExtDimensions(context, entity);
	}

	private ChartOfAccountExtDimensions(IComparisonContext context, IEntityParameterHolder entity) {
		super(context, entity);

		// Rejects entities without CHART_OF_ACCOUNTS_EXTENSION_DIMENSION with
		// IllegalArgumentException.
		Preconditions.checkArgument(CHART_OF_ACCOUNTS_EXTENSION_DIMENSION.isPresent(context, entity),
				"entity \"%s\" must have CHART_OF_ACCOUNTS_EXTENSION_DIMENSION (%s) parameter", entity,
				CHART_OF_ACCOUNTS_EXTENSION_DIMENSION);
	}

	/**
	 * Creates reference to this entity.
	 * 
	 * @return reference to this entity
	 */
	@Override
	public FromEntityReference createEntityReference() {
		// The reference is built directly from the wrapped holder's entity.
		return RowSources.fromEntity(parameterHolder.getEntity());
	}

	/**
	 * @return chart of accounts this dimensions relates to
	 */
	public ChartOfAccounts chartOfAccounts() {
		// Finds the entity whose MD_OBJECT_ID equals the CHART_OF_ACCOUNTS_EXTENSION_DIMENSION
		// value in the owning model, then wraps it as a chart of accounts.
		return ChartOfAccounts.chartOfAccounts(context,
				parameterHolder.getOwner().find(context, MD_OBJECT_ID,
						CHART_OF_ACCOUNTS_EXTENSION_DIMENSION.value(context, parameterHolder)));
	}

	/**
	 * Gets chart of characteristics using this dimension.
	 * 
	 * @return chart of characteristics entity
	 */
	public MdObjectWithId chartOfCharacteristics() {
		// Finds the entity whose MD_OBJECT_ID equals the
		// CHART_OF_ACCOUNTS_EXT_DIMENSIONS_KINDS_REF value, then wraps it as an MD object with id.
		return MdObjectWithId.mdObjectWithId(context,
				parameterHolder.getOwner().find(context, MD_OBJECT_ID,
						CHART_OF_ACCOUNTS_EXT_DIMENSIONS_KINDS_REF.value(context, parameterHolder)));
	}

	/**
	 * @return line number attribute
	 */
	public Attribute lineNo() {
		return parameterHolder.find(context, LINE_NO).getAttribute();
	}

	/**
	 * @return meta data ext dimensionWrapper attribute
	 */
	public Attribute isDimMetadata() {
		return parameterHolder.find(context, IS_METADATA)
				.getAttribute();
	}

	/**
	 * @return ext dimension kind attribute
	 */
	public Attribute dimKind() {
		return parameterHolder
				.find(context, CHART_OF_ACCOUNTS_EXTENSION_DIMENSION_KIND)
						.getAttribute();
	}

	/**
	 * Gets predefined data for these dimensions.
	 * 
	 * @return predefined data for these dimensions or <b>null</b> if no
	 *         predefined data
	 */
	@Nullable
	public ChartOfAccountsExtDimPredefinedData predefined() {
		return ChartOfAccountsExtDimUtils.extDimsPredefinedData(context, parameterHolder);
	}

	/**
	 * @return predefined attributes descriptions or empty list if there are no
	 *         predefined attributes
	 */
	public List<Attribute> predefinedAttributes() {
		// No predefined data gives an empty list. Otherwise the list keeps only items whose name
		// is a column of the predefined data, in getItems order.
		ChartOfAccountsExtDimPredefinedData predefinedData = predefined();
		return predefinedData == null ? Collections.emptyList()
				: parameterHolder
						.getItems()
						.filter(item -> predefinedData.hasColumn(item.getName()))
						.map(IAttributeParameterHolder::getAttribute)
						.collect(Collectors.toList());
	}
}
