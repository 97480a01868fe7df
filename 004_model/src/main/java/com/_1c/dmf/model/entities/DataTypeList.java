package com._1c.dmf.model.entities;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The types a field may hold, at most one of each kind, kept in the order of {@link DataTypeKind}.
 * Two lists are equal when they hold equal types.
 */
public final class DataTypeList {

	private final ImmutableMap<DataTypeKind, DataType> types;

	private DataTypeList(Map<DataTypeKind, DataType> types) {
		this.types = Maps.immutableEnumMap(types);
	}

	public static DataTypeList typeList(DataType... types) {
		return typeList(Arrays.asList(types));
	}

	/**
	 * Two types of one kind throw IllegalArgumentException; {@link #union} merges them instead.
	 */
	public static DataTypeList typeList(Collection<DataType> types) {
		Map<DataTypeKind, DataType> map = new EnumMap<>(DataTypeKind.class);
		for (DataType type : types) {
			Preconditions.checkArgument(map.put(type.getKind(), type) == null, "Type list %s has two %s types",
					types, type.getKind());
		}
		return new DataTypeList(map);
	}

	/**
	 * The narrowest list that both lists are assignable to: it has every kind of either list, and
	 * a kind in both gets the wider settings (the greater length, integer part and precision;
	 * varying if either is; a reference to any table when the tables differ).
	 */
	public static DataTypeList union(DataTypeList first, DataTypeList second) {
		Map<DataTypeKind, DataType> map = new EnumMap<>(DataTypeKind.class);
		map.putAll(first.types);
		second.types.values().forEach(type -> map.merge(type.getKind(), type, DataTypeList::union));
		return new DataTypeList(map);
	}

	private static DataType union(DataType first, DataType second) {
		if (first.equals(second)) {
			return first;
		}
		switch (first.getKind()) {
			case NUMERIC:
				int precision = Math.max(first.getPrecision(), second.getPrecision());
				int integerPart = Math.max(first.getLength() - first.getPrecision(),
						second.getLength() - second.getPrecision());
				return DataType.numeric(integerPart + precision, precision);
			case STRING:
			case BINARY:
				int length = first.getLength() == 0 || second.getLength() == 0 ? 0
						: Math.max(first.getLength(), second.getLength());
				boolean varying = first.isVarying() || second.isVarying();
				return first.getKind() == DataTypeKind.STRING ? DataType.string(length, varying)
						: DataType.binary(length, varying);
			case REF:
				String table = first.getRefTableName();
				return table != null && table.equals(second.getRefTableName()) ? DataType.refOne(table)
						: DataType.REF_ANY;
			default:
				return first;
		}
	}

	public boolean isSingleType() {
		return types.size() == 1;
	}

	/**
	 * Throws IllegalStateException unless the list holds exactly one type.
	 */
	public DataType getSingleType() {
		Preconditions.checkState(isSingleType(), "Type list %s does not hold a single type", this);
		return types.values().iterator().next();
	}

	public boolean hasType(DataTypeKind kind) {
		return types.containsKey(kind);
	}

	/**
	 * True when every type of this list is of one of the given kinds.
	 */
	public boolean hasOnlyTypes(DataTypeKind... kinds) {
		return Arrays.asList(kinds).containsAll(types.keySet());
	}

	/**
	 * Throws IllegalArgumentException when the list has no type of that kind; see hasType.
	 */
	public DataType getType(DataTypeKind kind) {
		Preconditions.checkArgument(types.containsKey(kind), "Type list %s has no %s type", this, kind);
		return types.get(kind);
	}

	public Set<DataTypeKind> getTypeKindSet() {
		return types.keySet();
	}

	/**
	 * True when every value of the other list fits a type of the same kind here: a string or
	 * binary not longer (a length of 0 is unlimited), a number with no more digits before and
	 * after the point, a reference to the same table or any reference where this list refers to
	 * any table.
	 */
	public boolean isAssignableFrom(DataTypeList other) {
		return other.types.values().stream()
				.allMatch(type -> hasType(type.getKind()) && fits(type, getType(type.getKind())));
	}

	private static boolean fits(DataType source, DataType target) {
		switch (source.getKind()) {
			case NUMERIC:
				return source.getPrecision() <= target.getPrecision()
						&& source.getLength() - source.getPrecision() <= target.getLength() - target.getPrecision();
			case STRING:
			case BINARY:
				return target.getLength() == 0
						|| source.getLength() != 0 && source.getLength() <= target.getLength();
			case REF:
				return target.getRefType() == RefType.ANY
						|| source.getRefType() != RefType.ANY && target.getRefTableName().equals(source.getRefTableName());
			default:
				return true;
		}
	}

	public Stream<DataType> stream() {
		return types.values().stream();
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof DataTypeList && types.equals(((DataTypeList) o).types);
	}

	@Override
	public int hashCode() {
		return types.hashCode();
	}

	@Override
	public String toString() {
		return types.values().toString();
	}
}
