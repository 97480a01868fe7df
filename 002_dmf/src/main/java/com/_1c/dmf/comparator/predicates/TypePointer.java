/*
 * Points at the DataType of one kind in an assignable holder's type list, and builds child
 * pointers for properties of that type. isPresent asks the list whether it has the kind, and value
 * fetches that type. Each property method wraps a DataType getter in an inner pointer that reuses
 * the same kind through getType. String forms chain, so a property pointer describes its full
 * path.
 */
package com._1c.dmf.comparator.predicates;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.NumericIntType;
import com._1c.dmf.model.entities.RefType;
import com.google.common.base.Preconditions;

import java.util.function.Function;

public class TypePointer implements IParameterPointer<IExpressionAssingable, IComparisonContext, DataType> {

	/**
	 * The fixed kind used by this pointer and by every property pointer it creates.
	 */
	private final DataTypeKind typeKind;

	public TypePointer(DataTypeKind typeKind) {
		Preconditions.checkNotNull(typeKind, "typeKind must not be null");
		this.typeKind = typeKind;
	}

	@Override
	public boolean isPresent(IComparisonContext comparisonContext, IExpressionAssingable parameterHolder) {
		return parameterHolder.getTypes().hasType(typeKind);
	}

	/**
	 * Reads the type without checking isPresent first. What happens for an absent kind depends on
	 * DataTypeList.getType.
	 */
	@Override
	public DataType value(IComparisonContext comparisonContext, IExpressionAssingable parameterHolder) {
		return parameterHolder.getTypes().getType(typeKind);
	}

	/**
	 * Shared lookup for the inner property pointers, which reach it through the enclosing
	 * instance.
	 */
	private DataType getType(IExpressionAssingable parameterHolder) {
		return parameterHolder.getTypes().getType(typeKind);
	}

	/**
	 * The description extends this pointer's toString. For a kind that prints as K, it reads
	 * types().getTypes(K).length(). The other property methods below follow the same pattern.
	 */
	public IParameterPointer<IExpressionAssingable, IComparisonContext, Integer> length() {
		return new DataTypePropertyParameterPointer<>(DataType::getLength, toString() + ".length()");
	}

	public IParameterPointer<IExpressionAssingable, IComparisonContext, Integer> precision() {
		return new DataTypePropertyParameterPointer<>(DataType::getPrecision, toString() + ".precision()");
	}

	public IParameterPointer<IExpressionAssingable, IComparisonContext, Boolean> varying() {
		return new DataTypePropertyParameterPointer<>(DataType::isVarying, toString() + ".varying()");
	}

	public IParameterPointer<IExpressionAssingable, IComparisonContext, NumericIntType> numericIntType() {
		return new DataTypePropertyParameterPointer<>(DataType::getNumericIntType, toString() + ".numericIntType()");
	}

	public IParameterPointer<IExpressionAssingable, IComparisonContext, RefType> refType() {
		return new DataTypePropertyParameterPointer<>(DataType::getRefType, toString() + ".refType()");
	}

	public IParameterPointer<IExpressionAssingable, IComparisonContext, String> refTableName() {
		return new DataTypePropertyParameterPointer<>(DataType::getRefTableName, toString() + ".refTableName()");
	}

	/**
	 * Describes the path from the type list to the chosen kind. Property pointers append to this
	 * text.
	 */
	@Override
	public String toString() {
		return "types().getTypes(" + typeKind + ")";
	}

	/**
	 * Non-static inner class, so getType can use the outer typeKind. Each instance pairs one
	 * DataType getter with its description text.
	 */
	private class DataTypePropertyParameterPointer<T>
			implements IParameterPointer<IExpressionAssingable, IComparisonContext, T> {

		private final Function<DataType, T> propertyGetter;

		private final String stringRepresentation;

		private DataTypePropertyParameterPointer(Function<DataType, T> propertyGetter,
				String stringRepresentation) {
			Preconditions.checkNotNull(propertyGetter, "propertyGetter must not be null");
			Preconditions.checkNotNull(stringRepresentation, "stringRepresentation must not be null");
			this.propertyGetter = propertyGetter;
			this.stringRepresentation = stringRepresentation;
		}

		@Override
		public boolean isPresent(IComparisonContext comparisonContext, IExpressionAssingable parameterHolder) {
			// A property counts as present only when the getter returns non-null for the selected
			// type. A null length or precision therefore reads as absent.
			return propertyGetter.apply(getType(parameterHolder)) != null;
		}

		@Override
		public T value(IComparisonContext comparisonContext, IExpressionAssingable parameterHolder) {
			// Applies the same getter without a presence check, so an absent property comes back
			// as null.
			return propertyGetter.apply(getType(parameterHolder));
		}

		@Override
		public String toString() {
			return stringRepresentation;
		}
	}

}
