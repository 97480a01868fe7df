/*
 * Wraps a model entity that carries the CHART_OF_ACCOUNTS parameter and reaches related data
 * through the owning model. The extension dimensions entity is found by matching its
 * CHART_OF_ACCOUNTS_EXTENSION_DIMENSION value to this chart's mdObjectId. Accounting flags are
 * gathered from attribute items marked with CHART_OF_ACCOUNTS_ACCOUNTING_FLAG, and accountingFlag
 * picks one of them by id. Every call recomputes its result from the parameter holder, so nothing
 * is cached between calls.
 */
package com._1c.dmf.v8.converters.entities.accounting;

import static com._1c.dmf.v8.converters.parameters.Parameters.*;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IEntitiesModelParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.v8.converters.entities.MdObjectWithPredefined;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Chart Of Accounts object wrapper.
 */
public class ChartOfAccounts extends MdObjectWithPredefined {
	/**
	 * Creates new instance.
	 *
	 * @param context context to use
	 * @param entity entity to wrap
	 * @return new instance
	 */
	public static ChartOfAccounts chartOfAccounts(IComparisonContext context, IEntityParameterHolder entity) {
		return new ChartOfAccounts(context, entity);
	}

	private ChartOfAccounts(IComparisonContext context, IEntityParameterHolder parameterHolder) {
		super(context, parameterHolder);

		// Throws IllegalArgumentException when the parameter is absent, so every instance wraps a
		// chart of accounts entity.
		Preconditions.checkArgument(CHART_OF_ACCOUNTS.isPresent(context, parameterHolder),
				"entity \"%s\" must have CHART_OF_ACCOUNTS (%s) parameter", parameterHolder, CHART_OF_ACCOUNTS);
	}

	/**
	 * @return object that holds extension dimensions
	 */
	public ChartOfAccountExtDimensions extDimensions() {
		// Finds the entity whose CHART_OF_ACCOUNTS_EXTENSION_DIMENSION value equals this chart's
		// mdObjectId. The wrapper's constructor rejects an entity that lacks that parameter.
		return ChartOfAccountExtDimensions.chartOfAccountExtDimensions(
				context,
				parameterHolder.getOwner()
						.find(context, CHART_OF_ACCOUNTS_EXTENSION_DIMENSION, mdObjectId())
				);
	}

	/**
	 * @return max extension dimensions count
	 */
	public int maxExtDimensions() {
		return CHART_OF_ACCOUNTS_MAX_EXT_DIMENSIONS.value(context, parameterHolder);
	}

	/**
	 * @return accounting flag with given MD-object id
	 */
	public Attribute accountingFlag(UUID flagId) {
		// getOnlyElement throws NoSuchElementException when no flag has this id, and
		// IllegalArgumentException when more than one does.
		return Iterators.getOnlyElement(
				accountingFlags().stream()
						.filter(af -> af.getId().equals(flagId))
						.map(AccountingFlag::getAttribute)
						.iterator());
	}

	/**
	 * @return accounting flags attributes
	 */
	public List<AccountingFlag> accountingFlags() {
		// Pairs each marked item's MD_OBJECT_ID with its attribute, keeping the order given by
		// getItems.
		return parameterHolder.getItems()
				.filter(item -> CHART_OF_ACCOUNTS_ACCOUNTING_FLAG.isPresent(context, item))
				.map(item -> new AccountingFlag(MD_OBJECT_ID.value(context, item), item.getAttribute()))
				.collect(Collectors.toList());
	}

	/**
	 * Chart Of Accounts accounting flag.
	 *
	 */
	public static class AccountingFlag {
		private final UUID id;
		private final Attribute attribute;

		private AccountingFlag(UUID id, Attribute attribute) {
			super();

			// Both values are required, because a null id would make the equals call in
			// accountingFlag throw.
			Preconditions.checkNotNull(id, "id must not be null");
			Preconditions.checkNotNull(attribute, "attribute must not be null");

			this.id = id;
			this.attribute = attribute;
		}

		/**
		 * @return accounting flag id
		 */
		public UUID getId() {
			return id;
		}

		/**
		 * @return flag attribute
		 */
		public Attribute getAttribute() {
			return attribute;
		}
	}
}
