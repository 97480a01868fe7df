package com._1c.dmf.v8.converters.entities.accounting;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.comparator.predicates.NamedParameterPointer;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.expressions.NumericConstExpression;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.util.stream.Stream;

/**
 * Correspondences markers for common attributes.
 */
public enum Correspondence {
	/**
	 * Debit correspondence.
	 */
	DT(Parameters.DT, Expressions.numericValue(BigDecimal.ZERO)),

	/**
	 * Credit correspondence.
	 */
	CT(Parameters.CT, Expressions.numericValue(BigDecimal.ONE));

	/** Source markup object. */
	private final NamedParameterPointer<Object> marker;
	/**
	 * Constant expression storing this correspondence value as stored to
	 * database. For example (0,1).
	 */
	private final NumericConstExpression constValue;

	/**
	 * Both arguments are required, so getMarker and getConstValue never return null.
	 */
	private Correspondence(NamedParameterPointer<Object> marker, NumericConstExpression constValue) {
		Preconditions.checkNotNull(marker, "marker must not be null");
		Preconditions.checkNotNull(constValue, "constValue must not be null");

		this.marker = marker;

		// DT is stored as 0 and CT as 1. AccntRegExtDimensions.account compares the Correspond
		// column against these values.
		this.constValue = constValue;
	}

	/**
	 * Checks if specified attribute object has any correspondence marker.
	 *
	 * @param context context to find marker in.
	 * @param attribute object to check
	 * @return whether the attribute has any marker.
	 *
	 */
	public static boolean hasCorrespondence(IComparisonContext context, IParametersHolder attribute) {
		// True if either marker is present. An attribute carrying both markers still counts once.
		return Stream.of(Correspondence.values())
				.anyMatch(correspondence -> correspondence.getMarker().isPresent(context, attribute));
	}

	/**
	 * Gets correspondence of specified attribute object.
	 *
	 * @param context context to find marker in.
	 * @param attribute object to check
	 * @return correspondence or <b>null</b> if no correspondence was found
	 *
	 */
	public static Correspondence getCorrespondence(IComparisonContext context, IParametersHolder attribute) {
		// Checks markers in declaration order, so DT wins if an attribute carries both. Reordering
		// the constants changes the result.
		return Stream.of(Correspondence.values())
				.filter(correspondence -> correspondence.getMarker().isPresent(context, attribute))
				.findFirst()
				.orElse(null);
	}

	/**
	 * Gets correspondence marker.
	 *
	 * @return non-null correspondence marker
	 */
	public NamedParameterPointer<Object> getMarker() {
		return marker;
	}

	/**
	 * Correspondence constant expression.
	 *
	 * @return non-null expression with value as stored in database.
	 */
	public NumericConstExpression getConstValue() {
		return constValue;
	}
}
