/*
 * Builds predicates and parameter pointers that read the DB_FIELD_DOMAIN parameter of a comparable
 * expression and check it against the data types the expression declares. The simple predicates
 * and value pointers are anonymous subclasses of three private bases: each base fetches the domain
 * and hands it to a single abstract method, so every subclass only picks one flag or value from
 * the domain. The pointer combinators (filterByRefTables, refTables, fixedValues, refTable) wrap
 * other pointers: they take presence from them and recompute their value on every value call. The
 * check* methods compose all of these with the CommonPredicates combinators into per-kind
 * consistency rules between the domain and the declared types.
 */
package com._1c.dmf.v8.converters.parameters.typedfield;

import com._1c.dmf.comparator.IComparisonContext;
import com._1c.dmf.comparator.predicates.CommonPredicates;
import com._1c.dmf.comparator.predicates.IExpressionAssingable;
import com._1c.dmf.comparator.predicates.IParameterPointer;
import com._1c.dmf.comparator.predicates.IParametersHolder;
import com._1c.dmf.comparator.predicates.IPredicate;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.RefType;
import com._1c.dmf.model.expressions.RefConstExpression;
import com._1c.dmf.model.expressions.RefConstExpression.RefValue;
import com._1c.dmf.v8.converters.common.DateFraction;
import com._1c.dmf.v8.converters.parameters.Parameters;
import com._1c.dmf.v8.converters.parameters.typedfield.DbFieldDomain.RefInfo;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.stream.Collectors;

import static com._1c.dmf.comparator.predicates.CommonPredicates.and;
import static com._1c.dmf.comparator.predicates.CommonPredicates.else_;
import static com._1c.dmf.comparator.predicates.CommonPredicates.eq;
import static com._1c.dmf.comparator.predicates.CommonPredicates.if_;
import static com._1c.dmf.comparator.predicates.CommonPredicates.not;
import static com._1c.dmf.comparator.predicates.CommonPredicates.or;
import static com._1c.dmf.comparator.predicates.CommonPredicates.size;
import static com._1c.dmf.comparator.predicates.CommonPredicates.then;
import static com._1c.dmf.comparator.predicates.CommonPredicates.types;
import static com._1c.dmf.comparator.predicates.CommonPredicates.value;

/**
 * Предикаты, имена параметров и методы для поиска и сравнения.
 * <p/>
 * Предикаты и параметры строятся на данных из параметра {@code DB_FIELD_DOMAIN}.
 */
public class TypedFieldPredicates {
    /** Есть ли у выражения параметр {@code TYPED_FIELD}. */
    public static IPredicate<IExpressionAssingable, IComparisonContext> isTypedField() {
        // Tests only that TYPED_FIELD is present; unlike the other predicates here it never looks
        // at DB_FIELD_DOMAIN, so it can be true for an expression whose domain is absent.
        return CommonPredicates.has(Parameters.TYPED_FIELD);
    }

    /**
     * Предикат, знающий вид типа, который он проверяет.
     */
    public interface IPredicateWithTypeKind extends IPredicate<IExpressionAssingable, IComparisonContext> {
        /**
         * @return вид типа, для которого данный предикат верен.
         */
        DataTypeKind getTypeKind();
    }

    /**
     * Основной тип является булевым.
     */
    public static IPredicateWithTypeKind isBool() {
        // The label string becomes the predicate's toString, which is how it shows up when a
        // composed rule is printed; BOOLEAN is what getTypeKind reports for it.
        return new DbFieldDomainPredicateWithTypeKind(DataTypeKind.BOOLEAN, "isBool()") {
            @Override
            protected boolean match(DbFieldDomain domain) {
                return domain.isBool();
            }
        };
    }

    /**
     * Основной тип является числом.
     */
    public static IPredicateWithTypeKind isNumeric() {
        return new DbFieldDomainPredicateWithTypeKind(DataTypeKind.NUMERIC, "isNumeric()") {
            @Override
            protected boolean match(DbFieldDomain domain) {
                return domain.isNumeric();
            }
        };
    }

    /**
     * Основной тип является строкой.
     */
    public static IPredicateWithTypeKind isString() {
        return new DbFieldDomainPredicateWithTypeKind(DataTypeKind.STRING, "isString()") {
            @Override
            protected boolean match(DbFieldDomain domain) {
                return domain.isString();
            }
        };
    }

    /**
     * Основной тип является датой-временем.
     */
    public static IPredicateWithTypeKind isDateTime() {
        return new DbFieldDomainPredicateWithTypeKind(DataTypeKind.DATETIME, "isDateTime()") {
            @Override
            protected boolean match(DbFieldDomain domain) {
                return domain.isDateTime();
            }
        };
    }

    /**
     * Основной тип является ссылкой (в том числе ссылкой на любую таблицу).
     */
    public static IPredicateWithTypeKind isRef() {
        // Matches plain references and references to any table alike, so every domain that
        // isRefAny accepts is accepted here too; both predicates report the same kind, REF.
        return new DbFieldDomainPredicateWithTypeKind(DataTypeKind.REF, "isRef()") {
            @Override
            protected boolean match(DbFieldDomain domain) {
                return domain.isRef() || domain.isRefAny();
            }
        };
    }

    /**
     * Основной тип является ссылкой на любую таблицу.
     */
    public static IPredicateWithTypeKind isRefAny() {
        // Shares the REF kind with isRef, so a caller that goes only by getTypeKind cannot tell
        // the two apart; only the match result differs.
        return new DbFieldDomainPredicateWithTypeKind(DataTypeKind.REF, "isRefAny()") {
            @Override
            protected boolean match(DbFieldDomain domain) {
                return domain.isRefAny();
            }
        };
    }

    /**
     * Поле является хранилищем значения.
     */
    public static IPredicate<IExpressionAssingable, IComparisonContext> isValueStorage() {
        // Built on the base without a type kind, so it offers no getTypeKind; like every domain
        // predicate it is false when the expression has no DB_FIELD_DOMAIN.
        return new DbFieldDomainPredicate("isValueStorage()") {
            @Override
            protected boolean match(DbFieldDomain domain) {
                return domain.isValueStorage();
            }
        };
    }

    /**
     * Поле хранит значение UUID.
     */
    public static IPredicate<IExpressionAssingable, IComparisonContext> isUuidValue() {
        return new DbFieldDomainPredicate("isUuidValue()") {
            @Override
            protected boolean match(DbFieldDomain domain) {
                return domain.isUuidValue();
            }
        };
    }

    /**
     * Основной тип является двоичным.
     */
    public static IPredicate<IExpressionAssingable, IComparisonContext> isBinary() {
        return new DbFieldDomainPredicate("isBinary()") {
            @Override
            protected boolean match(DbFieldDomain domain) {
                return domain.isBinary();
            }
        };
    }

    /**
     * Поле допускает неопределенное значение.
     */
    public static IPredicate<IExpressionAssingable, IComparisonContext> isUndefined() {
        return new DbFieldDomainPredicate("isUndefined()") {
            @Override
            protected boolean match(DbFieldDomain domain) {
                return domain.isUndefined();
            }
        };
    }

    /**
     * Like every DbFieldDomainParameter, this pointer is present whenever the domain is present,
     * even when the domain is not a string; the value is whatever the domain returns for a
     * non-string field.
     */
    public static IParameterPointer<IExpressionAssingable, IComparisonContext, Integer> stringLength() {
        return new DbFieldDomainParameter<Integer>("stringLength()") {
            @Override
            protected Integer getValue(DbFieldDomain domain) {
                return domain.getStringLength();
            }
        };
    }

    public static IParameterPointer<IExpressionAssingable, IComparisonContext, Boolean> stringVarying() {
        return new DbFieldDomainParameter<Boolean>("stringVarying()") {
            @Override
            protected Boolean getValue(DbFieldDomain domain) {
                return domain.getStringVarying();
            }
        };
    }

    public static IParameterPointer<IExpressionAssingable, IComparisonContext, Integer> binaryLength() {
        return new DbFieldDomainParameter<Integer>("binaryLength()") {
            @Override
            protected Integer getValue(DbFieldDomain domain) {
                return domain.getBinaryLength();
            }
        };
    }

    public static IParameterPointer<IExpressionAssingable, IComparisonContext, Boolean> binaryVarying() {
        return new DbFieldDomainParameter<Boolean>("binaryVarying()") {
            @Override
            protected Boolean getValue(DbFieldDomain domain) {
                return domain.getBinaryVarying();
            }
        };
    }

    public static IParameterPointer<IExpressionAssingable, IComparisonContext, Integer> numericLength() {
        return new DbFieldDomainParameter<Integer>("numericLength()") {
            @Override
            protected Integer getValue(DbFieldDomain domain) {
                return domain.getNumericLength();
            }
        };
    }

    /**
     * Derives the count of integer digits as total length minus fractional digits; for example a
     * length of 15 with precision 2 gives 13.
     */
    public static IParameterPointer<IExpressionAssingable, IComparisonContext, Integer> numericIntegerLength() {
        return new DbFieldDomainParameter<Integer>("numericIntegerLength()") {
            @Override
            protected Integer getValue(DbFieldDomain domain) {
                return domain.getNumericLength() - domain.getNumericPrecision();
            }
        };
    }

    public static IParameterPointer<IExpressionAssingable, IComparisonContext, Integer> numericPrecision() {
        return new DbFieldDomainParameter<Integer>("numericPrecision()") {
            @Override
            protected Integer getValue(DbFieldDomain domain) {
                return domain.getNumericPrecision();
            }
        };
    }

    /**
     * Presence again depends only on the domain, not on the field being numeric.
     */
    public static IParameterPointer<IExpressionAssingable, IComparisonContext, Boolean> positiveOnly() {
        return new DbFieldDomainParameter<Boolean>("positiveOnly()") {
            @Override
            protected Boolean getValue(DbFieldDomain domain) {
                return domain.isPositiveOnly();
            }
        };
    }

    /**
     * Returns the domain's own set object, so callers see the same instance the domain holds.
     */
    public static IParameterPointer<IExpressionAssingable, IComparisonContext, Set<DateFraction>> dateTimeFractions() {
        return new DbFieldDomainParameter<Set<DateFraction>>("dateTimeFractions()") {
            @Override
            protected Set<DateFraction> getValue(DbFieldDomain domain) {
                return domain.getDateTimeFractions();
            }
        };
    }

    /**
     * Returns the domain's reference descriptors; checkRefType compares their count with 1 to
     * choose between the ONE and ANY reference types.
     */
    public static IParameterPointer<IExpressionAssingable, IComparisonContext, Set<RefInfo>> refs() {
        return new DbFieldDomainParameter<Set<RefInfo>>("refs()") {
            @Override
            protected Set<RefInfo> getValue(DbFieldDomain domain) {
                return domain.getRefs();
            }
        };
    }

    /**
     * Фильтрует список RefInfo для заданных таблиц.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext>
    IParameterPointer<T, C, Set<RefInfo>> filterByRefTables(
            final IParameterPointer<? super T, ? super C, Set<RefInfo>> refs,
            final IParameterPointer<? super T, ? super C, Set<String>> refTables
    ) {
        // Both arguments are checked when the pointer is built, so a null fails while composing a
        // rule instead of later during matching.
        Preconditions.checkNotNull(refs, "refs must not be null");
        Preconditions.checkNotNull(refTables, "refTables must not be null");
        return new IParameterPointer<T, C, Set<RefInfo>>() {
            @Override
            public boolean isPresent(C context, T parametersHolder) {
                // Present only when both inputs are present; value relies on callers having
                // checked this, since it reads both inputs unconditionally.
                return refs.isPresent(context, parametersHolder) && refTables.isPresent(context, parametersHolder);
            }

            @Override
            public Set<RefInfo> value(C context, T parametersHolder) {
                // The table set is read once per value call. The returned set is a Guava filtered
                // view over the refs set, so the filter runs on each access and later changes to
                // the underlying set show through. For example refs {A on t1, B on t2} with tables
                // {t1} gives {A}.
                final Set<String> rts = refTables.value(context, parametersHolder);
                return Sets.filter(refs.value(context, parametersHolder), new Predicate<RefInfo>() {
                    @Override
                    public boolean apply(RefInfo ri) {
                        return rts.contains(ri.getRefTable());
                    }
                });
            }
        };
    }

    /**
     * Возвращает множество таблиц ссылок для заданного множества.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext>
    IParameterPointer<T, C, Set<String>> refTables(
            final IParameterPointer<? super T, ? super C, Set<RefInfo>> refs
    ) {
        Preconditions.checkNotNull(refs, "refs must not be null");
        return new IParameterPointer<T, C, Set<String>>() {
            @Override
            public boolean isPresent(C context, T parametersHolder) {
                return refs.isPresent(context, parametersHolder);
            }

            @Override
            public Set<String> value(C context, T parametersHolder) {
                // Collecting into a set collapses descriptors that share a table; two descriptors
                // on table X yield just {X}. Iteration order of the result is not defined.
                return refs.value(context, parametersHolder).stream()
                        .map(RefInfo::getRefTable)
                        .collect(Collectors.toSet());
            }
        };
    }

    /**
     * Формирует множество фиксированных ссылочных значений из заданного множества.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext>
    IParameterPointer<T, C, Set<RefValue>> fixedValues(
            final IParameterPointer<? super T, ? super C, Set<RefInfo>> refs
    ) {
        Preconditions.checkNotNull(refs, "refs must not be null");
        return new IParameterPointer<T, C, Set<RefValue>>() {
            @Override
            public boolean isPresent(C context, T parametersHolder) {
                return refs.isPresent(context, parametersHolder);
            }

            @Override
            public Set<RefValue> value(C context, T parametersHolder) {
                Set<RefInfo> ris = refs.value(context, parametersHolder);
                // Each fixed value of each descriptor becomes a RefValue of that descriptor's
                // table and the fixed value's id. Descriptors without fixed values add nothing, so
                // the result is empty when none have any; for example one descriptor on t1 with
                // fixed ids 1 and 2 yields {(t1,1),(t1,2)}.
                return ris.stream()
                        .flatMap(ri -> ri.getFixedValues().stream()
                                .map(fv -> new RefConstExpression.RefValue(ri.getRefTable(), fv.getId())))
                        .collect(Collectors.toSet());
            }
        };
    }

    /**
     * Maps a single descriptor to its table name; presence mirrors the wrapped pointer and value
     * assumes it is present.
     */
    public static <T extends IParametersHolder, C extends IComparisonContext>
    IParameterPointer<T, C, String> refTable(
            final IParameterPointer<? super T, ? super C, RefInfo> refInfo
    ) {
        Preconditions.checkNotNull(refInfo, "refInfo must not be null");
        return new IParameterPointer<T, C, String>() {
            @Override
            public boolean isPresent(C context, T parametersHolder) {
                return refInfo.isPresent(context, parametersHolder);
            }

            @Override
            public String value(C context, T parametersHolder) {
                return refInfo.value(context, parametersHolder).getRefTable();
            }
        };
    }

    /**
     * Requires the declared types to agree with the domain both ways: a boolean domain needs a
     * BOOLEAN type, and any other domain, including an absent one (isBool is then false), must
     * have no BOOLEAN type.
     */
    public static IPredicate<IExpressionAssingable, IComparisonContext> checkBool() {
        return if_(
                isBool(),
                then(types().hasType(DataTypeKind.BOOLEAN)),
                else_(not(types().hasType(DataTypeKind.BOOLEAN)))
        );
    }

    /**
     * For a numeric domain the NUMERIC type must exist and its length and precision must equal the
     * domain's numericLength and numericPrecision; for any other domain the NUMERIC type must be
     * absent.
     */
    public static IPredicate<IExpressionAssingable, IComparisonContext> checkNumeric() {
        return if_(
                isNumeric(),
                then(
                        and(
                                types().hasType(DataTypeKind.NUMERIC),
                                eq(
                                        types().getType(DataTypeKind.NUMERIC).length(),
                                        numericLength()
                                ),
                                eq(
                                        types().getType(DataTypeKind.NUMERIC).precision(),
                                        numericPrecision()
                                )
                        )
                ),
                else_(
                        not(types().hasType(DataTypeKind.NUMERIC))
                )
        );
    }

    /**
     * Same pattern as checkNumeric, comparing the STRING type's length and varying flag with
     * stringLength and stringVarying.
     */
    public static IPredicate<IExpressionAssingable, IComparisonContext> checkString() {
        return if_(
                isString(),
                then(
                        and(
                                types().hasType(DataTypeKind.STRING),
                                eq(
                                        types().getType(DataTypeKind.STRING).length(),
                                        stringLength()
                                ),
                                eq(
                                        types().getType(DataTypeKind.STRING).varying(),
                                        stringVarying()
                                )
                        )
                ),
                else_(
                        not(types().hasType(DataTypeKind.STRING))
                )
        );
    }

    /**
     * The else branch still allows a BINARY type when the field holds a UUID or a value storage,
     * because those fields are stored as binary and their shape is checked by checkUuidValue and
     * checkValueStorage instead.
     */
    public static IPredicate<IExpressionAssingable, IComparisonContext> checkBinary() {
        return if_(
                isBinary(),
                then(
                        and(
                                types().hasType(DataTypeKind.BINARY),
                                eq(
                                        types().getType(DataTypeKind.BINARY).length(),
                                        binaryLength()
                                ),
                                eq(
                                        types().getType(DataTypeKind.BINARY).varying(),
                                        binaryVarying()
                                )
                        )
                ),
                else_(
                        or(
                                not(types().hasType(DataTypeKind.BINARY)),
                                isUuidValue(),
                                isValueStorage()
                        )
                )
        );
    }

    /**
     * Only the presence of the DATETIME type is compared; the domain's date fractions take no part
     * in this check.
     */
    public static IPredicate<IExpressionAssingable, IComparisonContext> checkDateTime() {
        return if_(
                isDateTime(),
                then(
                        types().hasType(DataTypeKind.DATETIME)
                ),
                else_(
                        not(types().hasType(DataTypeKind.DATETIME))
                )
        );
    }

    /**
     * Only a then branch is given; the non-UUID case with a BINARY type is covered by the else
     * branch of checkBinary. A UUID field must have BINARY as its one and only type.
     */
    public static IPredicate<IExpressionAssingable, IComparisonContext> checkUuidValue() {
        return if_(
                isUuidValue(),
                then(
                        and(
                                types().hasType(DataTypeKind.BINARY),
                                types().isSingleType()
                        )
                )
        );
    }

    /**
     * A value storage must be a single BINARY type whose length equals 0.
     */
    public static IPredicate<IExpressionAssingable, IComparisonContext> checkValueStorage() {
        return if_(
                isValueStorage(),
                then(
                        and(
                                types().hasType(DataTypeKind.BINARY),
                                eq(
                                        types().getType(DataTypeKind.BINARY).length(),
                                        value(0)
                                ),
                                types().isSingleType()
                        )
                )
        );
    }

    /**
     * Because isRef also accepts ref-any domains, both need a REF type. Exactly one descriptor
     * requires reference type ONE; any other count, including 0 or 3, requires ANY.
     */
    public static IPredicate<IExpressionAssingable, IComparisonContext> checkRefType() {
        return if_(
                isRef(),
                then(
                        and(
                                types().hasType(DataTypeKind.REF),
                                if_(
                                        eq(size(refs()), value(1)),
                                        then(
                                                eq(
                                                        types().getType(DataTypeKind.REF).refType(),
                                                        value(RefType.ONE)
                                                )
                                        ),
                                        else_(
                                                eq(
                                                        types().getType(DataTypeKind.REF).refType(),
                                                        value(RefType.ANY)
                                                )
                                        )
                                )
                        )
                ),
                else_(
                        not(types().hasType(DataTypeKind.REF))
                )
        );
    }

    /**
     * All three rules must hold. An undefined-allowing domain needs the UNDEFINED type; a field
     * with more than one declared type needs both the undefined flag and the UNDEFINED type; and a
     * reference-to-any-table domain must allow undefined.
     */
    public static IPredicate<IExpressionAssingable, IComparisonContext> checkUndefined() {
        return and(
                if_(
                        isUndefined(),
                        then(
                                types().hasType(DataTypeKind.UNDEFINED)
                        )
                ),
                if_(
                        not(types().isSingleType()),
                        then(
                                and(
                                        isUndefined(),
                                        types().hasType(DataTypeKind.UNDEFINED)
                                )
                        )
                ),
                if_(
                        isRefAny(),
                        then(
                                isUndefined()
                        )
                )
        );
    }

    /**
     * Shared base for flag predicates: fetches the domain and defers to the abstract match, so
     * every subclass is false when DB_FIELD_DOMAIN is absent.
     */
    private static abstract class DbFieldDomainPredicate
            implements IPredicate<IExpressionAssingable, IComparisonContext> {
        private final String stringRepresentation;

        protected DbFieldDomainPredicate(String stringRepresentation) {
            Preconditions.checkNotNull(stringRepresentation, "stringRepresentation must not be null");
            this.stringRepresentation = stringRepresentation;
        }

        /**
         * Overload called only after presence is confirmed; subclasses return one flag of the
         * domain.
         */
        protected abstract boolean match(DbFieldDomain domain);

        @Override
        public boolean match(IComparisonContext context, IExpressionAssingable parameterHolder) {
            // The && short-circuits, so the domain value is never fetched when the parameter is
            // absent.
            return Parameters.DB_FIELD_DOMAIN.isPresent(context, parameterHolder)
                    && match(Parameters.DB_FIELD_DOMAIN.value(context, parameterHolder));
        }

        @Override
        public String toString() {
            return stringRepresentation;
        }
    }

    /**
     * Adds a fixed type kind to the base so callers can ask which DataTypeKind the predicate
     * tests.
     */
    private static abstract class DbFieldDomainPredicateWithTypeKind extends DbFieldDomainPredicate
            implements IPredicateWithTypeKind {
        private final DataTypeKind typeKind;

        /**
         * The null check comes after super because the super call must be the first statement of a
         * Java constructor.
         */
        @SuppressWarnings("ConstantConditions")
        protected DbFieldDomainPredicateWithTypeKind(DataTypeKind typeKind, String stringRepresentation) {
            super(stringRepresentation);
            Preconditions.checkNotNull(typeKind, "typeKind must not be null");
            this.typeKind = typeKind;
        }

        @Override
        public DataTypeKind getTypeKind() {
            return typeKind;
        }
    }

    /**
     * Shared base for value pointers: presence is the presence of DB_FIELD_DOMAIN, and the value
     * is one field picked from the domain by getValue.
     */
    private static abstract class DbFieldDomainParameter<V>
            implements IParameterPointer<IExpressionAssingable, IComparisonContext, V> {
        private final String stringRepresentation;

        protected DbFieldDomainParameter(String stringRepresentation) {
            Preconditions.checkNotNull(stringRepresentation, "stringRepresentation must not be null");
            this.stringRepresentation = stringRepresentation;
        }

        protected abstract V getValue(DbFieldDomain domain);

        @Override
        public boolean isPresent(IComparisonContext context, IExpressionAssingable parametersHolder) {
            return Parameters.DB_FIELD_DOMAIN.isPresent(context, parametersHolder);
        }

        @Override
        public V value(IComparisonContext context, IExpressionAssingable parametersHolder) {
            // Fetches the domain without checking presence; callers must call isPresent first.
            return getValue(Parameters.DB_FIELD_DOMAIN.value(context, parametersHolder));
        }

        @Override
        public String toString() {
            return stringRepresentation;
        }
    }
}
