package com._1c.dmf.v8.converters.entities.accounting;

import static com._1c.dmf.model.entities.CompatibilityMode.VERSION_8_3_14;
import static com._1c.dmf.model.expressions.Expressions.and;
import static com._1c.dmf.model.expressions.Expressions.attribute;
import static com._1c.dmf.model.expressions.Expressions.eq;
import static com._1c.dmf.v8.converters.parameters.Parameters.*;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IEntitiesModelParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.v8.converters.attributes.Constants;
import com._1c.dmf.v8.converters.entities.MdObject;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Wrapper for accounting registers.
 */
public class AccntReg extends MdObject {
	/**
	 * Creates new instance.
	 *
	 * @param context context to use
	 * @param entity entity to wrap
	 * @return new instance
	 */
	public static AccntReg accntReg(IComparisonContext context, IEntityParameterHolder entity) {
		// Each call builds a new wrapper; the constructor rejects entities that are not accounting
		// registers.
		return new AccntReg(context, entity);
	}

	private AccntReg(IComparisonContext context, IEntityParameterHolder entity) {
		super(context, entity);

		// Runs after the superclass constructor, so any entity reaches MdObject first. Entities
		// without ACCNT_REG end here with IllegalArgumentException.
		Preconditions.checkArgument(ACCNT_REG.isPresent(context, entity),
				"entity \"%s\" must have ACCNT_REG (%s) parameter", entity, ACCNT_REG);
	}

	/**
	 * @return period attribute
	 */
	public Attribute period() {
		// The PERIOD parameter must be held by an attribute holder, or the cast fails with
		// ClassCastException.
		return parameterHolder.find(context, PERIOD)
				.getAttribute();
	}

	/**
	 * @return period adjustment attribute or <b>null</b>
	 */
	@Nullable
	public Attribute periodAdjustment() {
		// tryFind is used because the period adjustment attribute is optional.
		IAttributeParameterHolder ph = parameterHolder
				.tryFind(context, PERIOD_ADJUSTMENT);
		return ph != null ? ph.getAttribute() : null;
	}

	/**
	 * Creates join condition for ExtDimsPeriod and main register tables.
	 *
	 * @param accntRegSource main register data source
	 * @param extDimsSource turnover records extension data source
	 * @param extDims account register extension dimension wrapper, see
	 *            {@link #extDimensions()}
	 * @return new condition
	 */
	public BooleanExpression joinExtDimsPeriodCondition(FromEntityReference accntRegSource,
			FromEntityReference extDimsSource, AccntRegExtDimensions extDims) {
		// Period always takes part in the join.
		BooleanExpression condition = eq(
				attribute(accntRegSource, period()),
				attribute(extDimsSource, extDims.period()));

		// Period adjustment is added only when both tables have it. If either side lacks it, the
		// join uses period alone.
		if (periodAdjustment() != null && extDims.periodAdjustment() != null) {
			condition = and(condition,
					eq(
							attribute(accntRegSource, periodAdjustment()),
							attribute(extDimsSource, extDims.periodAdjustment())));
		}

		return condition;
	}

	/**
	 * @return recorder attribute
	 */
	public Attribute recorder() {
		return parameterHolder.find(context, RECORDER).getAttribute();
	}

	/**
	 * @return line number attribute
	 */
	public Attribute lineNo() {
		return parameterHolder.find(context, LINE_NO).getAttribute();
	}

	/**
	 * Returns register Account attributes.
	 *
	 * @return account attributes with their correspondences
	 */
	public List<Account> accounts() {
		// Unmarked general account attributes get a null correspondence. The list keeps the order
		// of getItems, and AccntRegExtDimensions.account treats the first entry as the default.
		return parameterHolder.getItems()
				.filter(item -> ACCOUNT.isPresent(context, item))
				.map(item -> new Account(
						Correspondence.getCorrespondence(context, item),
						item.getAttribute()))
				.collect(Collectors.toList());
	}

	/**
	 * Returns Account attribute for given correspondence.
	 *
	 * @param correspondence the correspondence to return the attribute for or
	 *            <b>null</b> for attribute without the correspondence
	 * @return account attribute
	 */
	public Account account(@Nullable Correspondence correspondence) {
		// Exactly one account must match. getOnlyElement throws NoSuchElementException for none
		// and IllegalArgumentException for more than one. A null correspondence matches only
		// unmarked accounts.
		return Iterators.getOnlyElement(accounts().stream()
				.filter(account -> Objects.equals(correspondence, account.correspondence()))
				.iterator());
	}

	/**
	 * Returns extended dimension kind attribute parameter holder for given
	 * ExtDimension index.
	 * 
	 * @param extDimIndex ExtDimension index
	 * @param correspondence correspondence the correspondence to return the
	 *            attribute for or <b>null</b> for attribute without the
	 *            correspondence
	 * @return dimension kind attribute parameter holder
	 */
	@Nullable
	public IAttributeParameterHolder exdDimKind(int extDimIndex, @Nullable Correspondence correspondence) {
		// Returns the first holder whose kind index and correspondence both match, or null if none
		// does. A null correspondence matches only items without a DT or CT marker.
		return parameterHolder.getItems()
				.filter(item -> ACCNT_REG_EXT_DIMENSION_IN_ACTION_KIND.isPresent(context, item))
				.filter(item -> ACCNT_REG_EXT_DIMENSION_IN_ACTION_KIND.value(context, item).equals(extDimIndex))
				.filter(item -> Objects.equals(correspondence, Correspondence.getCorrespondence(context, item)))
				.findFirst()
				.orElse(null);
	}
	
	/**
	 * Returns extended dimension value attribute parameter holder for given
	 * ExtDimension index.
	 * 
	 * @param extDimIndex ExtDimension index
	 * @param correspondence correspondence the correspondence to return the
	 *            attribute for or <b>null</b> for attribute without the
	 *            correspondence
	 * @return dimension value attribute parameter holder
	 */
	@Nullable
	public IAttributeParameterHolder exdDimValue(int extDimIndex, @Nullable Correspondence correspondence) {
		// Same matching as exdDimKind, but over the value parameter: first match wins, null when
		// absent.
		return parameterHolder.getItems()
				.filter(item -> ACCNT_REG_EXT_DIMENSION_IN_ACTION_VALUE.isPresent(context, item))
				.filter(item -> ACCNT_REG_EXT_DIMENSION_IN_ACTION_VALUE.value(context, item).equals(extDimIndex))
				.filter(item -> Objects.equals(correspondence, Correspondence.getCorrespondence(context, item)))
				.findFirst()
				.orElse(null);
	}
	
	/**
	 * @return ExtDimensions hash attributes presence
	 */
	public boolean hasExtDimensionHash() {
		return parameterHolder.getItems().anyMatch(item -> ACCNT_REG_EXT_DIMS_HASH.isPresent(context, item));
	}

	/**
	 * @return <b>true</b> if the register has chart of accounts
	 */
	public boolean hasChartOfAccounts() {
		// A chart id equal to Constants.UUID_NULL means the register has no chart of accounts.
		return !Constants.UUID_NULL.equals(ACCNT_REG_CHART_OF_ACCOUNTS.value(context, parameterHolder));
	}

	/**
	 * Gets chart of accounts for this register or an exception if there is no
	 * chart of accounts.
	 * 
	 * @return chart of accounts
	 */
	public ChartOfAccounts chartOfAccounts() {
		// Finds the chart in the owning model by MD_OBJECT_ID. The ChartOfAccounts constructor
		// throws if the found entity lacks CHART_OF_ACCOUNTS.
		return ChartOfAccounts.chartOfAccounts(
				context,
				parameterHolder.getOwner()
						.find(context, MD_OBJECT_ID, ACCNT_REG_CHART_OF_ACCOUNTS.value(context, parameterHolder)));
	}

	/**
	 * @return AccntRegExtension (AccntRegExtDimensions) entity of the register
	 */
	public AccntRegExtDimensions extDimensions() {
		// The extension entity is the one whose ACCNT_REG_EXTENSION_DIMENSION value equals this
		// register's mdObjectId.
		return AccntRegExtDimensions.accntRegExtDimensions(context, 
				parameterHolder.getOwner()
						.find(context, ACCNT_REG_EXTENSION_DIMENSION, mdObjectId())
				);
	}

	/**
	 * Returns register Dimension attributes.
	 *
	 * @return dimension attributes
	 */
	public List<Dimension> dimensions() {
		return parameterHolder.getItems()
				.filter(item -> ACCNT_REG_DIMENSION.isPresent(context, item))
				.map(Dimension::new)
				.collect(Collectors.toList());
	}
	
	/**
	 * @return <b>true</b> if complex mode for using ExtDimension values
	 *         (numeric values instead of account values in
	 *         AddTurnover/ReduceTurnover)
	 */
	public boolean useExtDimValuesInActions() {
		// True whenever the model's compatibility mode fails the VERSION_8_3_14 check. The result
		// follows only the compatibility mode, not register data.
		return !entity().getModel().getCompatibilityMode().checkCompatibility(VERSION_8_3_14);
	}

	/**
	 * Register dimension attribute.
	 *
	 */
	public class Dimension {
		/**
		 * Dimension is an inner class, so its getters read parameters through the enclosing
		 * register's context.
		 */
		private IAttributeParameterHolder dimensionHolder;

		Dimension(IAttributeParameterHolder dimensionHolder) {
			this.dimensionHolder = dimensionHolder;
		}

		/**
		 * @return MdObjectID of this dimension.
		 */
		public UUID mdObjectId() {
			return MD_OBJECT_ID.value(context, dimensionHolder);
		}

		/**
		 * @return correspondence of this or null if there is no
		 *         correspondence.
		 */
		@Nullable
		public Correspondence correspondence() {
			return Correspondence.getCorrespondence(context, dimensionHolder);
		}

		/**
		 * @return database field domain for this dimension.
		 */
		public DbFieldDomain dbFieldDomain() {
			return DB_FIELD_DOMAIN.value(context, dimensionHolder);
		}

		/**
		 * @return ID of the accounting flag associated with this dimension.
		 */
		public UUID accountingFlagId() {
			return ACCOUNTING_FLAG.value(context, dimensionHolder);
		}

	}

	/**
	 * Holds register account attribute with corresponding
	 * <code>Correspondence</code>.
	 *
	 */
	public static class Account {
		private final Correspondence correspondence;
		private final Attribute attribute;

		private Account(@Nullable Correspondence correspondence, Attribute attribute) {
			super();

			// The correspondence may be null for a general account, but the attribute must not be.
			Preconditions.checkNotNull(attribute, "attribute must not be null");

			this.correspondence = correspondence;
			this.attribute = attribute;
		}

		/**
		 * Points out if the account was marked by correspondence.
		 *
		 * @return <b>true</b> if has marker, or <b>false</b> if it's general
		 *         account attribute
		 */
		public boolean hasCorrespondence() {
			return correspondence != null;
		}

		/**
		 * Correspondence - mark on account attribute, or null if not marked.
		 * Check {@link #hasCorrespondence} method.
		 *
		 * @return correspondence or <b>null</b>
		 */
		@Nullable
		public Correspondence correspondence() {
			return correspondence;
		}

		/**
		 * Underlying attribute.
		 *
		 * @return the attribute
		 */
		public Attribute attribute() {
			return attribute;
		}
	}
}
