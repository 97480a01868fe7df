/*
 * Rewrites one serialized type domain pattern so that it fits the target pattern given at
 * construction. apply deserializes the bytes and returns them as they are when the old pattern is
 * already a subset. Otherwise it keeps only the types found in both patterns and narrows each kept
 * type's qualifiers against the target. If no type is shared, the target pattern itself is
 * serialized and returned.
 */
package com._1c.dmf.v8.converters.attributes.typedomainpattern;

import static com._1c.dmf.v8.converters.common.TypeDomainPattern.SCOM_CLSIDOF_BINARY_DATA_TYPE;
import static com._1c.dmf.v8.converters.common.TypeDomainPattern.SCOM_CLSIDOF_DATE_TYPE;
import static com._1c.dmf.v8.converters.common.TypeDomainPattern.SCOM_CLSIDOF_NUMERIC_TYPE;
import static com._1c.dmf.v8.converters.common.TypeDomainPattern.SCOM_CLSIDOF_STRING_TYPE;

import com._1c.dmf.v8.converters.common.DateFraction;
import com._1c.dmf.v8.converters.common.TypeDomainPattern;
import com._1c.dmf.v8.converters.common.TypeDomainPattern.BinaryQualifiers;
import com._1c.dmf.v8.converters.common.TypeDomainPattern.DateQualifiers;
import com._1c.dmf.v8.converters.common.TypeDomainPattern.NumericQualifiers;
import com._1c.dmf.v8.converters.common.TypeDomainPattern.StringQualifiers;
import com._1c.dmf.v8.converters.common.TypeDomainPatternUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * The converter functor.
 */
public class TypeDomainPatternConverterFunction
		implements Function<Object[], Object>, Serializable
{
	private final TypeDomainPattern typeDomainPattern;

	/**
	 * Constructs the functor.
	 */
	public TypeDomainPatternConverterFunction(TypeDomainPattern typeDomainPattern)
	{
		Preconditions.checkNotNull(typeDomainPattern, "typeDomainPattern must not be null");
		this.typeDomainPattern = typeDomainPattern;
	}

	@Nullable
	@Override
	public Object apply(Object[] args)
	{
		// The first argument is the source attribute's binary value; a null value stays null.
		byte[] bytes = (byte[])args[0];

		if (bytes == null)
			return null;

		TypeDomainPattern oldType = TypeDomainPatternUtils.deserialize(bytes);

		// Returning the original bytes skips a round trip through serialization when nothing would
		// change.
		if (oldType.isSubset(typeDomainPattern))
			return bytes;

		ImmutableSet.Builder<UUID> newTypeSetBuilder = ImmutableSet.builder();
		// Types that are not kept leave their qualifiers at these defaults in the new pattern.
		NumericQualifiers nq = new NumericQualifiers();
		StringQualifiers sq = new StringQualifiers();
		DateQualifiers dq = new DateQualifiers();
		BinaryQualifiers bq = new BinaryQualifiers();

		// Types found only in the target are not added, so the result never widens the old
		// pattern's type set.
		for (UUID type : oldType.getTypeSet())
		{
			if (typeDomainPattern.getTypeSet().contains(type))
			{
				newTypeSetBuilder.add(type);

				if (type.equals(SCOM_CLSIDOF_NUMERIC_TYPE))
				{
					NumericQualifiers nq1 = oldType.getNumericQualifiers();
					NumericQualifiers nq2 = typeDomainPattern.getNumericQualifiers();

					// Each bound takes the tighter of the two values. For example, length 10 and
					// precision 2 against length 8 and precision 4 gives length 8 and precision 2.
					// The result is positive if either is positive.
					nq = new NumericQualifiers(
						Math.min(nq1.getLength(), nq2.getLength()),
						Math.min(nq1.getPrecision(), nq2.getPrecision()),
						nq1.isPositive() || nq2.isPositive());
				}
				else if (type.equals(SCOM_CLSIDOF_STRING_TYPE))
				{
					StringQualifiers sq1 = oldType.getStringQualifiers();
					StringQualifiers sq2 = typeDomainPattern.getStringQualifiers();

					// Length takes the smaller bound, for example 50 against 20 gives 20, while
					// varying comes from the target alone.
					sq = new StringQualifiers(
						Math.min(sq1.getLength(), sq2.getLength()),
						sq2.isVarying());
				}
				else if (type.equals(SCOM_CLSIDOF_BINARY_DATA_TYPE))
				{
					BinaryQualifiers bq1 = oldType.getBinaryQualifiers();
					BinaryQualifiers bq2 = typeDomainPattern.getBinaryQualifiers();

					bq = new BinaryQualifiers(
						Math.min(bq1.getLength(), bq2.getLength()),
						bq2.isVarying());
				}
				else if (type.equals(SCOM_CLSIDOF_DATE_TYPE))
				{
					// When the target allows both date and time, the old date qualifiers already
					// fit and are kept; otherwise the target's qualifiers replace them.
					if (typeDomainPattern.getDateQualifiers().getFractions().equals(
						EnumSet.of(DateFraction.DATE, DateFraction.TIME)))
					{
						dq = oldType.getDateQualifiers();
					}
					else
					{
						dq = typeDomainPattern.getDateQualifiers();
					}
				}
			}
		}

		ImmutableSet<UUID> newTypeSet = newTypeSetBuilder.build();

		// An empty intersection, for example old {string} against target {number}, yields the
		// whole target pattern rather than an empty one.
		return TypeDomainPatternUtils.serialize(
			newTypeSet.isEmpty()? typeDomainPattern : new TypeDomainPattern(newTypeSet, nq, sq, dq, bq));
	}
}
