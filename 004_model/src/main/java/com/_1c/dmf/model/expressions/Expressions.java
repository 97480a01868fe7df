/*
 * Static factories for the expression and condition nodes. Node constructors, such as
 * DateTimePartExpression's, are package-private, so code elsewhere builds trees through these
 * methods. Lists and sets passed in are copied into Guava immutable collections before a node
 * keeps them. Several helpers have no node of their own: beginOfMonth, beginOfQuarter, beginOfYear
 * and time assemble dateTime from dateTimePart and numeric constants, and toBool wraps if_ around
 * two boolean constants. cast, extendToTypes and reduceToTypes return the operand itself when its
 * types already fit.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.expressions.DimensionsHashExpression.DimHashInfo;
import com._1c.dmf.model.rowsources.EntityReference;
import com._1c.dmf.model.rowsources.QueryRowSource;
import com._1c.dmf.model.rowsources.RowSourceWithColumns;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.temporal.ChronoField;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Factory methods of the expressions and conditions. Helpers without a node of their own, such as
 * beginOfMonth or isTrue, are built from the other nodes.
 */
public final class Expressions {

    /**
     * The id of the empty reference of any table.
     */
    private static final UUID EMPTY_REF_ID = new UUID(0, 0);

    /**
     * There are no instances; every member is static.
     */
    private Expressions() {
    }

    public static AttributeExpression attribute(EntityReference entityReference, Attribute attribute) {
        return new AttributeExpression(entityReference, attribute);
    }

    public static Expression column(RowSourceWithColumns rowSource, String columnName) {
        return new ColumnExpression(rowSource, columnName);
    }

    public static Expression parentRef(EntityReference entityReference) {
        return new ParentRefExpression(entityReference);
    }

    public static Expression internalKey(EntityReference entityReference) {
        return new InternalKeyExpression(entityReference);
    }

    public static Expression scalar(QueryRowSource rowSource) {
        return new ScalarExpression(rowSource);
    }

    public static Then then(Expression expression) {
        return new Then(expression);
    }

    public static Else else_(Expression expression) {
        return new Else(expression);
    }

    /**
     * Then and Else only wrap an expression so the branches read in order at the call site. Their
     * private constructors make then and else_ the only way to create them, and the node receives
     * the bare expressions.
     */
    public static Expression if_(BooleanExpression condition, Then ifTrue, Else ifFalse) {
        return new ConditionalExpression(condition, ifTrue.expression, ifFalse.expression);
    }

    public static Expression coalesce(Expression expression, Expression ifNullExpression) {
        return new CoalesceExpression(expression, ifNullExpression);
    }

    /**
     * A cast, extension or reduction that leaves the types as they are gives the expression itself, so an
     * unchanged column stays a plain attribute expression (Correlations.identicalAttributes relies on it).
     */
    public static Expression cast(Expression expression, DataTypeList types) {
        return expression.getTypes().equals(types) ? expression : new CastExpression(expression, types);
    }

    public static Expression extendToTypes(Expression expression, DataTypeList types) {
        // As with cast, an operand whose type list already equals types comes back unwrapped.
        return expression.getTypes().equals(types) ? expression : new ExtendToTypesExpression(expression, types);
    }

    public static Expression reduceToTypes(Expression expression, Set<DataTypeKind> typeKinds) {
        // Returns the operand when every kind it can hold is already in typeKinds. For example, an
        // operand of kinds A and B reduced to {A, B, C} stays as it is, but reduced to {A} it is
        // wrapped. The set is copied, so later changes to the caller's set do not reach the node.
        return typeKinds.containsAll(expression.getTypes().getTypeKindSet()) ? expression
            : new ReduceToTypesExpression(expression, ImmutableSet.copyOf(typeKinds));
    }

    public static Expression reduceToType(Expression expression, DataTypeKind typeKind) {
        return reduceToTypes(expression, ImmutableSet.of(typeKind));
    }

    public static Expression adjustNumeric(int length, int precision, boolean nonNegative, Expression expression) {
        // The factory takes length, precision and the sign flag before the operand, but the node's
        // constructor takes the operand first.
        return new AdjustNumericExpression(expression, length, precision, nonNegative);
    }

    public static Expression adjustString(int length, boolean varying, Expression expression) {
        return new AdjustStringExpression(expression, length, varying);
    }

    public static Expression padStart(Expression expression, int length, char padChar) {
        // Unlike adjustNumeric and adjustString, the operand comes first here.
        return new PadStartExpression(expression, length, padChar);
    }

    /**
     * startPosition is 0-based.
     */
    public static Expression substring(int startPosition, int length, Expression expression) {
        // As with adjustNumeric, the parameters come before the operand while the node gets the
        // operand first.
        return new SubstringExpression(expression, startPosition, length);
    }

    public static Expression plus(Expression left, Expression right) {
        return new PlusExpression(left, right);
    }

    public static Expression subtract(Expression left, Expression right) {
        return new SubtractExpression(left, right);
    }

    public static Expression multiply(Expression left, Expression right) {
        return new MultiplyExpression(left, right);
    }

    public static Expression modulo(Expression left, Expression right) {
        return new ModuloExpression(left, right);
    }

    public static Expression concat(Expression left, Expression right) {
        return new ConcatExpression(left, right);
    }

    public static Expression boolToNumeric(Expression operand) {
        return new BoolToNumericExpression(operand);
    }

    public static Expression boolToString(Expression operand) {
        return new BoolToStringExpression(operand);
    }

    public static Expression numericToBool(Expression operand) {
        return new NumericToBoolExpression(operand);
    }

    public static Expression date(Expression operand) {
        return new DateExpression(operand);
    }

    public static Expression dateTimeToString(Expression operand) {
        return new DateTimeToStringExpression(operand);
    }

    public static Expression refIdToBinary(Expression operand) {
        return new RefIdToBinaryExpression(operand);
    }

    public static Expression tryParseBool(Expression operand) {
        return new TryParseBoolExpression(operand);
    }

    public static Expression tryParseDateTime(Expression operand) {
        return new TryParseDateTimeExpression(operand);
    }

    public static Expression tryParseNumeric(Expression operand, int precision) {
        return new TryParseNumericExpression(operand, precision);
    }

    public static Expression numericToString(boolean ignoreFormatOptions, Expression operand) {
        return new NumericToStringExpression(ignoreFormatOptions, operand);
    }

    public static Expression numericToString(Expression operand) {
        // Defaults ignoreFormatOptions to false; numericToStringWithIgnoreFormatOptions passes
        // true.
        return numericToString(false, operand);
    }

    public static Expression numericToStringWithIgnoreFormatOptions(Expression operand) {
        return numericToString(true, operand);
    }

    public static Expression dateTime(Expression year, Expression month, Expression day, Expression hours,
            Expression minutes, Expression seconds, Expression milliseconds) {
        return new DateTimeExpression(year, month, day, hours, minutes, seconds, milliseconds);
    }

    public static Expression dateTimePart(ChronoField part, Expression date) {
        // The argument order is swapped: the factory takes the field first, and the node's
        // constructor takes the date first.
        return new DateTimePartExpression(date, part);
    }

    /**
     * The date at midnight.
     */
    public static Expression beginOfDay(Expression date) {
        return date(date);
    }

    public static Expression beginOfMonth(Expression date) {
        // Rebuilds the date from its year and month, with day one and every time part zero. A
        // value in month 8 gives the first of month 8 at midnight. The date operand appears twice
        // in the tree, once in each part.
        return dateTime(dateTimePart(ChronoField.YEAR, date), dateTimePart(ChronoField.MONTH_OF_YEAR, date), one(),
                zero(), zero(), zero(), zero());
    }

    /**
     * The first day of the quarter: month - (month - 1) % 3.
     */
    public static Expression beginOfQuarter(Expression date) {
        // The month part is built once and used twice in the arithmetic below.
        Expression month = dateTimePart(ChronoField.MONTH_OF_YEAR, date);
        // For month 8, (8 - 1) % 3 = 1, so the result is 8 - 1 = 7, the first month of that
        // quarter. Month 1 gives 1 - 0 = 1, and month 12 gives 12 - 2 = 10.
        return dateTime(dateTimePart(ChronoField.YEAR, date),
                subtract(month, modulo(subtract(month, one()), integerValue(3))), one(), zero(), zero(), zero(),
                zero());
    }

    public static Expression beginOfYear(Expression date) {
        // Keeps only the year; month and day are the constant 1, and every time part is zero.
        return dateTime(dateTimePart(ChronoField.YEAR, date), one(), one(), zero(), zero(), zero(), zero());
    }

    /**
     * The time of day on the date 0001-01-01, which is how a time alone is stored.
     */
    public static Expression time(Expression date) {
        // Year, month and day are the constant 1, and hours through milliseconds come from the
        // operand. Two values on different dates with the same time of day therefore yield equal
        // results.
        return dateTime(one(), one(), one(), dateTimePart(ChronoField.HOUR_OF_DAY, date),
                dateTimePart(ChronoField.MINUTE_OF_HOUR, date), dateTimePart(ChronoField.SECOND_OF_MINUTE, date),
                dateTimePart(ChronoField.MILLI_OF_SECOND, date));
    }

    public static Expression count() {
        return new CountExpression();
    }

    public static Expression rowVersion() {
        return new RowVersionExpression();
    }

    public static Expression createUUID() {
        return new CreateUUIDExpression();
    }

    /**
     * A new reference to the given table for each row.
     */
    public static Expression createRefId(String refTableName) {
        return new CreateRefIdExpression(refTableName);
    }

    public static DimHashInfo dimHashInfo(Expression dimensionExpression, boolean skipIfNull) {
        return new DimHashInfo(dimensionExpression, skipIfNull);
    }

    /**
     * The order of the dimensions matters.
     */
    public static Expression dimensionsHash(List<DimHashInfo> dimensions) {
        // The copy keeps the caller's order, which DimensionsHashExpression's equality depends on.
        return new DimensionsHashExpression(ImmutableList.copyOf(dimensions));
    }

    public static FunctionExpression function(DataType type, boolean nullable, List<Expression> arguments,
            Function<Object[], Object> function) {
        // Copies the arguments into an immutable list. The declared type and nullability are taken
        // as given and not derived from the arguments.
        return new FunctionExpression(type, nullable, ImmutableList.copyOf(arguments), function);
    }

    public static FunctionExpression function(DataType type, boolean nullable, Function<Object[], Object> function,
            Expression... arguments) {
        // In this varargs form the function comes before the arguments; in the list form it comes
        // after them.
        return function(type, nullable, Arrays.asList(arguments), function);
    }

    public static BinaryConstExpression binaryValue(byte[] value) {
        return new BinaryConstExpression(value);
    }

    public static BoolConstExpression boolValue(boolean value) {
        return new BoolConstExpression(value);
    }

    public static StringConstExpression stringValue(String value) {
        return new StringConstExpression(value);
    }

    public static NumericConstExpression numericValue(BigDecimal value) {
        return new NumericConstExpression(value);
    }

    public static NumericConstExpression numericValue(int value) {
        // Goes through BigDecimal.valueOf, so numericValue(5) is a NumericConstExpression. It
        // never equals integerValue(5), because equality requires the same class.
        return numericValue(BigDecimal.valueOf(value));
    }

    public static IntegerConstExpression integerValue(int value) {
        // Keeps the int itself; beginOfQuarter uses this form for its divisor 3.
        return new IntegerConstExpression(value);
    }

    public static DateTimeConstExpression dateTimeValue(LocalDateTime value) {
        return new DateTimeConstExpression(value);
    }

    /**
     * 0001-01-01 00:00:00, the empty date.
     */
    public static DateTimeConstExpression zeroDate() {
        return dateTimeValue(LocalDateTime.of(1, 1, 1, 0, 0));
    }

    public static UndefinedConstExpression undefinedValue() {
        return new UndefinedConstExpression();
    }

    public static NullConstExpression nullValue(DataTypeList types) {
        // The types must be given, because a null constant has no value to take them from.
        return new NullConstExpression(types);
    }

    /**
     * The empty reference of the given table, whose id is all zeros; it is no SQL NULL.
     */
    public static RefConstExpression nullRef(String refTableName) {
        // Every table gets the same id, so only the table name tells two empty references apart.
        return refValue(refTableName, EMPTY_REF_ID);
    }

    public static RefConstExpression refValue(String refTableName, UUID id) {
        return refValue(new RefConstExpression.RefValue(refTableName, id));
    }

    public static RefConstExpression refValue(RefConstExpression.RefValue refValue) {
        return new RefConstExpression(refValue);
    }

    public static DataTypeKindConstExpression dataTypeKindValue(DataTypeKind dataTypeKind) {
        return new DataTypeKindConstExpression(dataTypeKind);
    }

    public static RefTypeConstExpression refTypeValue(String referenceName) {
        return new RefTypeConstExpression(referenceName);
    }

    public static Expression zero() {
        return numericValue(0);
    }

    public static Expression one() {
        return numericValue(1);
    }

    /**
     * The entity's own reference, such as its id attribute, as a reference to one row of its
     * table.
     */
    public static Expression refSelfToRefOne(Expression expression) {
        // Takes the REF entry of the operand's type list; the precondition below requires it to
        // name one table.
        DataType refSelf = expression.getTypes().getType(DataTypeKind.REF);
        Preconditions.checkArgument(refSelf.getRefTableName() != null, "%s is no reference to one table", expression);
        // When the operand already has exactly this one-table type list, cast returns it
        // unwrapped.
        return cast(expression, DataTypeList.typeList(DataType.refOne(refSelf.getRefTableName())));
    }

    /**
     * A condition as a boolean value: true where it holds, else false.
     */
    public static Expression toBool(BooleanExpression condition) {
        return if_(condition, then(boolValue(true)), else_(boolValue(false)));
    }

    public static BooleanExpression isTrue(Expression expression) {
        // Bridges a plain boolean value into a condition by comparing it with the constant true
        // through eq, so it can feed not, and or or.
        return eq(expression, boolValue(true));
    }

    public static BooleanExpression isFalse(Expression expression) {
        return eq(expression, boolValue(false));
    }

    public static BooleanExpression and(BooleanExpression left, BooleanExpression right) {
        return new AndExpression(left, right);
    }

    public static BooleanExpression or(BooleanExpression left, BooleanExpression right) {
        return new OrExpression(left, right);
    }

    public static BooleanExpression not(BooleanExpression expression) {
        return new NotExpression(expression);
    }

    public static BooleanExpression eq(Expression left, Expression right) {
        return new EqExpression(left, right);
    }

    public static BooleanExpression gt(Expression left, Expression right) {
        return new GtExpression(left, right);
    }

    public static BooleanExpression lt(Expression left, Expression right) {
        return new LtExpression(left, right);
    }

    public static BooleanExpression isNull(Expression expression) {
        return new IsNullExpression(expression);
    }

    public static BooleanExpression in(Expression testExpression, List<? extends Expression> expressions) {
        // Copies the candidates. An empty list is accepted, since the node only checks for null.
        return new InExpression(testExpression, ImmutableList.copyOf(expressions));
    }

    public static BooleanExpression isRefTo(Expression expression, Collection<String> refTables) {
        // Copies the names into a set, so duplicates are dropped and their order is lost.
        return new IsRefToExpression(expression, ImmutableSet.copyOf(refTables));
    }

    public static BooleanExpression hasTypeKind(Expression expression, DataTypeKind typeKind) {
        return new HasTypeKindExpression(expression, typeKind);
    }

    /**
     * The value of {@link #if_} where its condition holds.
     */
    public static final class Then {

        private final Expression expression;

        private Then(Expression expression) {
            this.expression = expression;
        }
    }

    /**
     * The value of {@link #if_} where its condition does not hold.
     */
    public static final class Else {

        private final Expression expression;

        private Else(Expression expression) {
            this.expression = expression;
        }
    }
}
