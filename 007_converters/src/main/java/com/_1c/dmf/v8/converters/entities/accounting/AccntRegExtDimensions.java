package com._1c.dmf.v8.converters.entities.accounting;

import static com._1c.dmf.model.expressions.Expressions.attribute;
import static com._1c.dmf.model.expressions.Expressions.else_;
import static com._1c.dmf.model.expressions.Expressions.eq;
import static com._1c.dmf.model.expressions.Expressions.if_;
import static com._1c.dmf.model.expressions.Expressions.then;
import static com._1c.dmf.v8.converters.parameters.Parameters.*;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IAttributeParameterHolder;
import com._1c.dmf.comparator.predicates.IEntitiesModelParameterHolder;
import com._1c.dmf.comparator.predicates.IEntityParameterHolder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.v8.converters.entities.EntityWrapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Registers ExtDimensions (AccountingRecordExtDimensions) entities.
 */
public class AccntRegExtDimensions extends EntityWrapper {
	/**
	 * Creates new instance.
	 *
	 * @param context context to use
	 * @param entity wrapped entity
	 */
	public static AccntRegExtDimensions accntRegExtDimensions(IComparisonContext context, IEntityParameterHolder entity) {
		return new AccntRegExtDimensions(context, entity);
	}

	private AccntRegExtDimensions(IComparisonContext context, IEntityParameterHolder entity) {
		super(context, entity);

		// Only entities carrying ACCNT_REG_EXTENSION_DIMENSION are accepted; others cause
		// IllegalArgumentException.
		Preconditions.checkArgument(ACCNT_REG_EXTENSION_DIMENSION.isPresent(context, entity),
				"entity \"%s\" must have ACCNT_REG_EXTENSION_DIMENSION (%s) parameter", entity,
				ACCNT_REG_EXTENSION_DIMENSION);
	}

	/**
	 * @return account register entity id
	 */
	public UUID accntRegId() {
		// The parameter value is the MD_OBJECT_ID of the owning register, and accntReg uses it for
		// lookup.
		return ACCNT_REG_EXTENSION_DIMENSION.value(context, parameterHolder);
	}

	/**
	 * Gets linked account register.
	 *
	 * @return account register
	 */
	public AccntReg accntReg() {
		// Looks the register up in the owning model on every call, returning a fresh wrapper each
		// time.
		return AccntReg.accntReg(
				context,
				parameterHolder.getOwner().find(context, MD_OBJECT_ID, accntRegId()));
	}

	/**
	 * Gets chart of accounts extended dimensions.
	 *
	 * @return chart of accounts extended dimensions
	 */
	public ChartOfAccountExtDimensions chartExtDims() {
		return accntReg().chartOfAccounts().extDimensions();
	}

	/**
	 * @return period attribute
	 */
	public Attribute period() {
		return parameterHolder.find(context, PERIOD)
				.getAttribute();
	}

	/**
	 * @return period adjustment attribute or <b>null</b>
	 */
	@Nullable
	public Attribute periodAdjustment() {
		IAttributeParameterHolder ph = parameterHolder
				.tryFind(context, PERIOD_ADJUSTMENT);
		return ph != null ? ph.getAttribute() : null;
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
	 * @return correspond attribute
	 */
	public Attribute correspond() {
		return parameterHolder.find(context, CORRESPOND).getAttribute();
	}

	/**
	 * @return extension dimension kind attribute
	 */
	public Attribute dimKind() {
		return parameterHolder.find(context, ACCNT_REG_EXTENSION_DIMENSION_KIND)
				.getAttribute();
	}

	/**
	 * @return value parameter holder
	 */
	public IAttributeParameterHolder valueParameterHolder() {
		return parameterHolder.find(context, ACCNT_REG_EXTENSION_DIMENSION_VALUE);
	}

	/**
	 * @return value attribute
	 */
	public Attribute value() {
		return valueParameterHolder().getAttribute();
	}

	/**
	 * Gets Account expression, based on DimKind and Correspond and related
	 * value.
	 * 
	 * @param extDimsRef this entity reference
	 * @param joinedRegRef main register entity reference
	 * @return Account
	 */
	public Expression account(FromEntityReference extDimsRef, FromEntityReference joinedRegRef) {
		// Both references must point to the expected entities, or the generated expression would
		// read columns from the wrong tables.
		Preconditions.checkArgument(extDimsRef.getEntity().equals(entity()),
				"extDimsRef \"%s\" must refer to entity \"%s\"", extDimsRef.getEntity(), entity());
		Preconditions.checkArgument(joinedRegRef.getEntity().equals(accntReg().entity()),
				"joinedRegRef \"%s\" must refer to entity \"%s\"", joinedRegRef.getEntity(), accntReg().entity());

		// Put the first account as "default" value
		List<AccntReg.Account> accounts = accntReg().accounts();
		// accounts must not be empty, or get(0) throws IndexOutOfBoundsException.
		Expression result = attribute(joinedRegRef, accounts.get(0).attribute());

		// And select expression with "Correspond"
		for (AccntReg.Account account : Iterables.skip(accounts, 1)) {
			// Every account after the first must have a correspondence, since getConstValue is
			// called on it. Each pass wraps the previous result in else. For example, accounts [A,
			// B(DT), C(CT)] give: if Correspond = 1 then C else (if Correspond = 0 then B else A).
			result = if_(
					eq(
							attribute(extDimsRef, correspond()),
							account.correspondence().getConstValue()),
					then(attribute(joinedRegRef, account.attribute())),
					else_(result));
		}

		return result;
	}
}
