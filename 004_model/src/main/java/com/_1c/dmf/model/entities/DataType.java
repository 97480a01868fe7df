package com._1c.dmf.model.entities;

import com.google.common.base.Preconditions;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * One type of a field: its kind and the settings that kind has. A setting that the kind does not
 * have is null. A string or binary length of 0 means unlimited.
 */
public final class DataType {

	private static final DataType UNDEFINED = new DataType(DataTypeKind.UNDEFINED, null, null, null, null, null);
	private static final DataType BOOLEAN = new DataType(DataTypeKind.BOOLEAN, null, null, null, null, null);
	private static final DataType DATETIME = new DataType(DataTypeKind.DATETIME, null, null, null, null, null);
	private static final DataType ROWVERSION = new DataType(DataTypeKind.ROWVERSION, null, null, null, null, null);
	static final DataType REF_ANY = new DataType(DataTypeKind.REF, null, null, null, RefType.ANY, null);

	private final DataTypeKind kind;
	private final Integer length;
	private final Integer precision;
	private final Boolean varying;
	private final RefType refType;
	private final String refTableName;

	private DataType(DataTypeKind kind, @Nullable Integer length, @Nullable Integer precision,
			@Nullable Boolean varying, @Nullable RefType refType, @Nullable String refTableName) {
		Preconditions.checkArgument(length == null || length >= 0, "length must not be negative");
		Preconditions.checkArgument(precision == null || precision >= 0 && precision <= length,
				"precision must lie between 0 and the length");
		this.kind = kind;
		this.length = length;
		this.precision = precision;
		this.varying = varying;
		this.refType = refType;
		this.refTableName = refTableName;
	}

	public static DataType undefined() {
		return UNDEFINED;
	}

	public static DataType bool() {
		return BOOLEAN;
	}

	public static DataType dateTime() {
		return DATETIME;
	}

	public static DataType rowVersion() {
		return ROWVERSION;
	}

	/**
	 * An integer number of at most the given count of digits.
	 */
	public static DataType numeric(int length) {
		return numeric(length, 0);
	}

	/**
	 * length counts all digits, precision those after the point.
	 */
	public static DataType numeric(int length, int precision) {
		return new DataType(DataTypeKind.NUMERIC, length, precision, null, null, null);
	}

	public static DataType string(int length, boolean varying) {
		return new DataType(DataTypeKind.STRING, length, null, varying, null, null);
	}

	public static DataType binary(int length, boolean varying) {
		return new DataType(DataTypeKind.BINARY, length, null, varying, null, null);
	}

	/**
	 * A reference to the rows of the given entity.
	 */
	public static DataType refOne(Entity entity) {
		return refOne(entity.getName());
	}

	public static DataType refOne(String refTableName) {
		Preconditions.checkNotNull(refTableName, "refTableName must not be null");
		return new DataType(DataTypeKind.REF, null, null, null, RefType.ONE, refTableName);
	}

	/**
	 * The type of the attribute that identifies the rows of the given table.
	 */
	public static DataType refSelf(String refTableName) {
		Preconditions.checkNotNull(refTableName, "refTableName must not be null");
		return new DataType(DataTypeKind.REF, null, null, null, RefType.SELF, refTableName);
	}

	public DataTypeKind getKind() {
		return kind;
	}

	@Nullable
	public Integer getLength() {
		return length;
	}

	@Nullable
	public Integer getPrecision() {
		return precision;
	}

	@Nullable
	public Boolean isVarying() {
		return varying;
	}

	/**
	 * Always null; see {@link NumericIntType}.
	 */
	@Nullable
	public NumericIntType getNumericIntType() {
		return null;
	}

	@Nullable
	public RefType getRefType() {
		return refType;
	}

	/**
	 * Null for a reference to any table and for the kinds other than REF.
	 */
	@Nullable
	public String getRefTableName() {
		return refTableName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DataType)) return false;

		DataType that = (DataType) o;

		return kind == that.kind && Objects.equals(length, that.length) && Objects.equals(precision, that.precision)
				&& Objects.equals(varying, that.varying) && refType == that.refType
				&& Objects.equals(refTableName, that.refTableName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(kind, length, precision, varying, refType, refTableName);
	}

	@Override
	public String toString() {
		switch (kind) {
			case NUMERIC:
				return "NUMERIC(" + length + ", " + precision + ")";
			case STRING:
			case BINARY:
				return kind + (varying ? " VARYING(" : "(") + length + ")";
			case REF:
				return "REF " + refType + (refTableName != null ? " " + refTableName : "");
			default:
				return kind.toString();
		}
	}
}
