/*
 * Holds a set of allowed value types, each a UUID, plus qualifiers for the numeric, string, date
 * and binary types, and converts it to and from a nested list stream. serialize writes "#", a
 * fixed class UUID, then a "Pattern" list with one sublist per type: a one-letter prefix for the
 * known types, or "#" and the UUID for any other. deserialize reads that layout back, starting
 * from default qualifiers and replacing one only when its sublist carries values. isSubset checks
 * whether this pattern's types and limits fit inside another pattern.
 */
package com._1c.dmf.v8.converters.common;

import com._1c.v8.core.streams.api.IListInStream;
import com._1c.v8.core.streams.api.IListOutStream;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

/**
 * All five components are non-null after construction, and qualifiers are kept for every type even
 * when that type is not in the set.
 */
public class TypeDomainPattern implements Serializable {

    /**
     * Written right after the leading "#" and required by deserialize, which throws
     * V8SerializationException for any other UUID in that place.
     */
    private static final UUID SCOM_CLSIDOF_TYPE_DOMAIN_PATTERN_TYPE =
        UUID.fromString("F5C65050-3BBB-11D5-B988-0050BAE0A95D");

    /**
     * Each known type id below is paired with the one-letter prefix that serialize writes and
     * deserialize maps back; any other type id travels as "#" followed by the UUID.
     */
    public static final UUID SCOM_CLSIDOF_NULL_TYPE = UUID.fromString("AF40A278-63BC-478E-91A8-19E0D16B10B5");
    private static final String NULL_PREFIX_FC = "L";

    public static final UUID SCOM_CLSIDOF_BOOLEAN_TYPE = UUID.fromString("5D4125AD-F6E7-4313-BE32-F71D0AB60915");
    private static final String BOOLEAN_PREFIX_FC = "B";

    public static final UUID SCOM_CLSIDOF_NUMERIC_TYPE = UUID.fromString("B0BE78F2-0EE6-4D31-A3BB-77DD32BA5BEC");
    private static final String NUMERIC_PREFIX_FC = "N";

    public static final UUID SCOM_CLSIDOF_STRING_TYPE = UUID.fromString("9B6ABF8B-0173-48E5-B0A0-83B21FCF63C5");
    private static final String STRING_PREFIX_FC = "S";

    public static final UUID SCOM_CLSIDOF_DATE_TYPE = UUID.fromString("AAE38C48-A877-411C-A6D3-FBAA1F83C4BD");
    private static final String DATE_PREFIX_FC = "D";

    public static final UUID SCOM_CLSIDOF_BINARY_DATA_TYPE = UUID.fromString("87126200-3E98-44e0-B931-CCB1D7EDC497");
    private static final String BINARY_DATA_PREFIX_FC = "R";

    public static final UUID SCOM_CLSIDOF_TYPE_TYPE = UUID.fromString("D47D59F8-73F0-481C-8B5E-F6384C0A4804");
    private static final String TYPE_PREFIX_FC = "T";

    /**
     * ImmutableSet keeps insertion order, so the order the types were added decides the order of
     * the sublists that serialize writes.
     */
    private final ImmutableSet<UUID> typeSet;
    private final NumericQualifiers numericQualifiers;
    private final StringQualifiers stringQualifiers;
    private final DateQualifiers dateQualifiers;
    private final BinaryQualifiers binaryQualifiers;

    public TypeDomainPattern(ImmutableSet<UUID> typeSet, NumericQualifiers numericQualifiers,
                             StringQualifiers stringQualifiers, DateQualifiers dateQualifiers,
                             BinaryQualifiers binaryQualifiers) {

        // Every other method dereferences these components without checks, so null is rejected
        // here.
        Preconditions.checkNotNull(typeSet, "typeSet must not be null");
        Preconditions.checkNotNull(numericQualifiers, "numericQualifiers must not be null");
        Preconditions.checkNotNull(stringQualifiers, "stringQualifiers must not be null");
        Preconditions.checkNotNull(dateQualifiers, "dateQualifiers must not be null");
        Preconditions.checkNotNull(binaryQualifiers, "binaryQualifiers must not be null");

        this.typeSet = typeSet;
        this.numericQualifiers = numericQualifiers;
        this.stringQualifiers = stringQualifiers;
        this.dateQualifiers = dateQualifiers;
        this.binaryQualifiers = binaryQualifiers;
    }

    public ImmutableSet<UUID> getTypeSet() {
        return typeSet;
    }

    public NumericQualifiers getNumericQualifiers() {
        return numericQualifiers;
    }

    public StringQualifiers getStringQualifiers() {
        return stringQualifiers;
    }

    public DateQualifiers getDateQualifiers() {
        return dateQualifiers;
    }

    public BinaryQualifiers getBinaryQualifiers() {
        return binaryQualifiers;
    }

    /**
     * @param domain
     *         Проверяемое множество.
     *
     * @return {@code true}, если все вместимое этого множества содержится {@code domain}, иначе - {@code false}.
     */
    public boolean isSubset(TypeDomainPattern domain) {
        // Here this pattern is the candidate subset and the argument is the containing domain; any
        // type missing from the domain fails at once, and qualifiers are then checked only for
        // types this pattern actually holds.
        if (!domain.typeSet.containsAll(this.typeSet)) {
            return false;
        }

        if (this.typeSet.contains(SCOM_CLSIDOF_NUMERIC_TYPE)) {
            NumericQualifiers domainNumeric = domain.numericQualifiers;
            NumericQualifiers subsetNumeric = this.numericQualifiers;

            // Fails if the domain is positive-only and the subset is not, if the domain allows
            // fewer fractional digits, or fewer integer digits (length minus precision); e.g.
            // domain 10/2 allows 8 integer digits, so subset 12/2 with 10 is rejected, while
            // subset 8/1 (7 and 1) passes.
            if (((domainNumeric.positive && !subsetNumeric.positive)
                || domainNumeric.precision < subsetNumeric.precision)
                || ((domainNumeric.length - domainNumeric.precision)
                < (subsetNumeric.length - subsetNumeric.precision))) {
                return false;
            }
        }

        if (this.typeSet.contains(SCOM_CLSIDOF_STRING_TYPE)) {
            StringQualifiers domainString = domain.stringQualifiers;
            StringQualifiers subsetString = this.stringQualifiers;

            // A fixed-length domain cannot hold a varying subset, and the domain length must be at
            // least the subset length; e.g. domain 50 varying holds subset 20 fixed, but domain 20
            // does not hold subset 50.
            if ((!domainString.varying && subsetString.varying) || domainString.length < subsetString.length) {
                return false;
            }
        }

        if (this.typeSet.contains(SCOM_CLSIDOF_DATE_TYPE)) {
            DateQualifiers domainDate = domain.dateQualifiers;
            DateQualifiers subsetDate = this.dateQualifiers;

            // The domain must allow every date fraction the subset uses; e.g. a domain of only
            // DATE rejects a subset of DATE and TIME.
            if (!domainDate.fractions.containsAll(subsetDate.fractions)) {
                return false;
            }
        }

        if (this.typeSet.contains(SCOM_CLSIDOF_BINARY_DATA_TYPE)) {
            BinaryQualifiers domainBinary = domain.binaryQualifiers;
            BinaryQualifiers subsetBinary = this.binaryQualifiers;

            // Same rule as for strings: a fixed-length domain rejects a varying subset, and a
            // shorter domain rejects a longer subset.
            if ((!domainBinary.varying && subsetBinary.varying) || domainBinary.length < subsetBinary.length) {
                return false;
            }
        }

        return true;
    }

    /**
     * Сериализация шаблона в списочный поток.
     */
    public void serialize(final IListOutStream los) {
        // Output nests three lists: the outer one holds "#" and the class UUID, the next holds the
        // "Pattern" header, and each type gets its own innermost list.
        los.putBeginOfList();
        los.put("#");
        los.put(SCOM_CLSIDOF_TYPE_DOMAIN_PATTERN_TYPE);
        los.putBeginOfList();
        los.put("Pattern");
        for (UUID type : typeSet) {
            los.putBeginOfList();
            if (type.equals(SCOM_CLSIDOF_NULL_TYPE)) {
                los.put(NULL_PREFIX_FC);
            } else if (type.equals(SCOM_CLSIDOF_BOOLEAN_TYPE)) {
                los.put(BOOLEAN_PREFIX_FC);
            } else if (type.equals(SCOM_CLSIDOF_NUMERIC_TYPE)) {
                los.put(NUMERIC_PREFIX_FC);
                // Qualifiers are written only when they differ from the default 0, 0, false;
                // values are written in the order length, precision, positive, which deserialize
                // reads back in the same order.
                if (!(this.numericQualifiers.length == 0 && this.numericQualifiers.precision == 0
                    && !this.numericQualifiers.positive)) {
                    los.put(this.numericQualifiers.length);
                    los.put(this.numericQualifiers.precision);
                    los.put(this.numericQualifiers.positive);
                }
            } else if (type.equals(SCOM_CLSIDOF_STRING_TYPE)) {
                los.put(STRING_PREFIX_FC);
                // A length of 0 drops both values, so the varying flag is not written and reading
                // back yields the default StringQualifiers, whose varying is true.
                if (this.stringQualifiers.length != 0) {
                    los.put(this.stringQualifiers.length);
                    los.put(this.stringQualifiers.varying);
                }
            } else if (type.equals(SCOM_CLSIDOF_DATE_TYPE)) {
                los.put(DATE_PREFIX_FC);
                // The default pair DATE and TIME writes nothing after the prefix; any other set is
                // written as a string of letters.
                if (!dateQualifiers.getFractions().equals(EnumSet.of(DateFraction.DATE, DateFraction.TIME))) {
                    Set<DateFraction> fractions = dateQualifiers.getFractions();
                    // Letters are always appended D before T, so the full set would read "DT" and
                    // a date-only set reads "D".
                    StringBuilder sb = new StringBuilder();
                    if (fractions.contains(DateFraction.DATE)) {
                        sb.append('D');
                    }
                    if (fractions.contains(DateFraction.TIME)) {
                        sb.append('T');
                    }
                    los.put(sb.toString());
                }
            } else if (type.equals(SCOM_CLSIDOF_BINARY_DATA_TYPE)) {
                los.put(BINARY_DATA_PREFIX_FC);
                if (this.binaryQualifiers.length != 0) {
                    los.put(this.binaryQualifiers.length);
                    los.put(this.binaryQualifiers.varying);
                }
            } else if (type.equals(SCOM_CLSIDOF_TYPE_TYPE)) {
                los.put(TYPE_PREFIX_FC);
            } else {
                // Types without a one-letter prefix are written as "#" followed by their UUID,
                // which deserialize adds back to the set as is.
                los.put("#");
                los.put(type);
            }
            los.putEndOfList();
        }
        // Closes the "Pattern" list, then the outer list opened at the start.
        los.putEndOfList();
        los.putEndOfList();
    }

    /**
     * Десериализация шаблона из списочного потока.
     */
    public static TypeDomainPattern deserialize(final IListInStream lis) {
        lis.getBeginOfList();
        if (!lis.getString().equals("#")) {
            throw new V8SerializationException(IMessagesList.Messages.expected_hash_char());
        }

        if (!SCOM_CLSIDOF_TYPE_DOMAIN_PATTERN_TYPE.equals(lis.getUuid())) {
            throw new V8SerializationException(
                IMessagesList.Messages.expected_uuid(SCOM_CLSIDOF_TYPE_DOMAIN_PATTERN_TYPE));
        }

        // Each qualifier starts at its default and stays that way unless the sublist for its type
        // carries values.
        ImmutableSet.Builder<UUID> typeSet = ImmutableSet.builder();
        NumericQualifiers nq = new TypeDomainPattern.NumericQualifiers();
        StringQualifiers sq = new TypeDomainPattern.StringQualifiers();
        DateQualifiers dq = new TypeDomainPattern.DateQualifiers();
        BinaryQualifiers bq = new TypeDomainPattern.BinaryQualifiers();

        lis.getBeginOfList();
        // The header string is read but not checked against "Pattern".
        lis.getString(); // заголовок "Pattern"
        // Each pass reads one type sublist, and the loop ends when getComma reports no further
        // element in the "Pattern" list.
        while (lis.getComma()) {
            lis.getBeginOfList();
            String prefix = lis.getString();

            switch (prefix) {
                case NULL_PREFIX_FC:
                    typeSet.add(SCOM_CLSIDOF_NULL_TYPE);
                    break;
                case BOOLEAN_PREFIX_FC:
                    typeSet.add(SCOM_CLSIDOF_BOOLEAN_TYPE);
                    break;
                case NUMERIC_PREFIX_FC:
                    typeSet.add(SCOM_CLSIDOF_NUMERIC_TYPE);
                    if (lis.getComma()) {
                        // Java evaluates arguments left to right, so the reads take length,
                        // precision and positive in the order serialize wrote them.
                        nq = new NumericQualifiers(lis.getInt(), lis.getInt(), lis.getBoolean());
                    }
                    break;
                case STRING_PREFIX_FC:
                    typeSet.add(SCOM_CLSIDOF_STRING_TYPE);
                    if (lis.getComma()) {
                        // The varying flag is read only if another element follows the length;
                        // because of the short-circuit, a length alone gives varying false, not
                        // the default true.
                        sq = new StringQualifiers(lis.getInt(), lis.getComma() && lis.getBoolean());
                    }
                    break;
                case DATE_PREFIX_FC:
                    typeSet.add(SCOM_CLSIDOF_DATE_TYPE);
                    if (lis.getComma()) {
                        String str = lis.getString();

                        Set<DateFraction> fractions = Sets.newHashSet();
                        // Only 'D' and 'T' are recognised; any other character is skipped.
                        for (char c : str.toCharArray()) {
                            switch (c) {
                                case 'D':
                                    fractions.add(DateFraction.DATE);
                                    break;
                                case 'T':
                                    fractions.add(DateFraction.TIME);
                                    break;
                                default:
                                    break;
                            }
                        }
                        dq = new TypeDomainPattern.DateQualifiers(EnumSet.copyOf(fractions));
                    }
                    break;
                case BINARY_DATA_PREFIX_FC:
                    typeSet.add(SCOM_CLSIDOF_BINARY_DATA_TYPE);
                    if (lis.getComma()) {
                        bq = new TypeDomainPattern.BinaryQualifiers(lis.getInt(), lis.getBoolean());
                    }
                    break;
                case TYPE_PREFIX_FC:
                    typeSet.add(SCOM_CLSIDOF_TYPE_TYPE);
                    break;
                case "#":
                    typeSet.add(lis.getUuid());
                    break;
                // An unknown prefix adds no type, and its remaining elements are discarded by the
                // skip below.
                default:
                    break;
            }

            // Drops any elements of this sublist that were not read above, so extra trailing
            // values do not stop parsing before the closing bracket.
            lis.skipListContent();
            lis.getEndOfList();
        }

        // Likewise drops anything left in the "Pattern" list before it is closed.
        lis.skipListContent();
        lis.getEndOfList();

        lis.getEndOfList();

        return new TypeDomainPattern(typeSet.build(), nq, sq, dq, bq);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TypeDomainPattern)) {
            return false;
        }

        final TypeDomainPattern that = (TypeDomainPattern) o;

        // Every qualifier is compared, including those for types absent from the set, so two
        // patterns with the same types but different unused qualifiers are unequal.
        if (!getTypeSet().equals(that.getTypeSet())) {
            return false;
        }
        if (!getNumericQualifiers().equals(that.getNumericQualifiers())) {
            return false;
        }
        if (!getStringQualifiers().equals(that.getStringQualifiers())) {
            return false;
        }
        if (!getDateQualifiers().equals(that.getDateQualifiers())) {
            return false;
        }
        return getBinaryQualifiers().equals(that.getBinaryQualifiers());

    }

    @Override
    public int hashCode() {
        // Combines the same five components as equals with the usual multiplier of 31, so equal
        // patterns hash alike.
        int result = getTypeSet().hashCode();
        result = 31 * result + getNumericQualifiers().hashCode();
        result = 31 * result + getStringQualifiers().hashCode();
        result = 31 * result + getDateQualifiers().hashCode();
        result = 31 * result + getBinaryQualifiers().hashCode();
        return result;
    }

    /** Квалификаторы для числовых значений. */
    public static class NumericQualifiers implements Serializable {

        /**
         * Length is the total digit count and precision the fractional digits; isSubset derives
         * the integer digits as length minus precision.
         */
        private final int length;
        private final int precision;
        private final boolean positive;

        /**
         * All-default values are exactly the form serialize leaves out of the numeric sublist.
         */
        public NumericQualifiers() {
            this.length = 0;
            this.precision = 0;
            this.positive = false;
        }

        public NumericQualifiers(int length, int precision, boolean positive) {
            this.length = length;
            this.precision = precision;
            this.positive = positive;
        }

        public int getLength() {
            return length;
        }

        public int getPrecision() {
            return precision;
        }

        public boolean isPositive() {
            return positive;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof NumericQualifiers)) {
                return false;
            }

            final NumericQualifiers that = (NumericQualifiers) o;

            if (getLength() != that.getLength()) {
                return false;
            }
            if (getPrecision() != that.getPrecision()) {
                return false;
            }
            return isPositive() == that.isPositive();
        }

        @Override
        public int hashCode() {
            int result = getLength();
            result = 31 * result + getPrecision();
            result = 31 * result + (isPositive() ? 1 : 0);
            return result;
        }
    }

    /** Квалификаторы для строковых значений. */
    public static class StringQualifiers implements Serializable {
        private final int length;
        private final boolean varying;

        /**
         * A length of 0 with varying true is the form serialize writes as the bare prefix.
         */
        public StringQualifiers() {
            this.length = 0;
            this.varying = true;
        }

        public StringQualifiers(int length, boolean varying) {
            this.length = length;
            this.varying = varying;
        }

        public int getLength() {
            return length;
        }

        public boolean isVarying() {
            return varying;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof StringQualifiers)) {
                return false;
            }

            final StringQualifiers that = (StringQualifiers) o;

            if (getLength() != that.getLength()) {
                return false;
            }
            return isVarying() == that.isVarying();
        }

        @Override
        public int hashCode() {
            int result = getLength();
            result = 31 * result + (isVarying() ? 1 : 0);
            return result;
        }
    }

    /** Квалификаторы для дат. */
    public static class DateQualifiers implements Serializable {
        private final EnumSet<DateFraction> fractions;

        public DateQualifiers() {
            // The DATE and TIME pair is the form serialize writes as the bare prefix.
            this.fractions = EnumSet.of(DateFraction.DATE, DateFraction.TIME);
        }

        public DateQualifiers(EnumSet<DateFraction> fractions) {

            Preconditions.checkNotNull(fractions, "fractions must not be null");

            // The given set itself is kept and returned by getFractions, so later changes to it by
            // a caller change this qualifier.
            this.fractions = fractions;
        }

        public EnumSet<DateFraction> getFractions() {
            return fractions;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof DateQualifiers)) {
                return false;
            }

            final DateQualifiers that = (DateQualifiers) o;

            return getFractions().equals(that.getFractions());
        }

        @Override
        public int hashCode() {
            return getFractions().hashCode();
        }
    }

    /** Квалификаторы для двоичных данных. */
    public static class BinaryQualifiers implements Serializable {
        private int length;
        private boolean varying;

        /**
         * A length of 0 with varying true is the form serialize writes as the bare prefix.
         */
        public BinaryQualifiers() {
            this.length = 0;
            this.varying = true;
        }

        public BinaryQualifiers(int length, boolean varying) {
            this.length = length;
            this.varying = varying;
        }

        public int getLength() {
            return length;
        }

        public boolean isVarying() {
            return varying;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof BinaryQualifiers)) {
                return false;
            }

            final BinaryQualifiers that = (BinaryQualifiers) o;

            if (getLength() != that.getLength()) {
                return false;
            }
            return isVarying() == that.isVarying();
        }

        @Override
        public int hashCode() {
            int result = getLength();
            result = 31 * result + (isVarying() ? 1 : 0);
            return result;
        }
    }
}
