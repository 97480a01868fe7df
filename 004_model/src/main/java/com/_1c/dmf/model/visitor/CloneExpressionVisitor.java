/*
 * Rebuilds an expression or query tree as a new tree of the same shape. The base visitor walks the
 * original and passes each node's already-visited children to the matching method here, which
 * builds a fresh node through the Expressions, RowSources or Queries factories. Leaf data is
 * handed to the factories as received and is not visited: constants, entities, attributes, type
 * lists, names and functions. Row sources are memoised in rowSourceMap, so every path that reaches
 * one original source gets the same clone. The map lives as long as the visitor, so a reused
 * instance returns clones built by earlier calls.
 */
package com._1c.dmf.model.visitor;

import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.ConstExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.expressions.RefConstExpression;
import com._1c.dmf.model.query.Queries;
import com._1c.dmf.model.query.Query;
import com._1c.dmf.model.rowsources.EntityReference;
import com._1c.dmf.model.rowsources.JoinRowSource;
import com._1c.dmf.model.rowsources.QueryRowSource;
import com._1c.dmf.model.rowsources.RowSource;
import com._1c.dmf.model.rowsources.RowSourceWithColumns;
import com._1c.dmf.model.rowsources.RowSources;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.temporal.ChronoField;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Содержит методы построения копий выражений.
 */
public class CloneExpressionVisitor extends AbstractExpressionVisitor<
		Expression,
		BooleanExpression,
		RowSource,
		Query> {

	/**
	 * Таблица соответствия исходных источников строк и клонированных.
	 */
	private final Map<RowSource, RowSource> rowSourceMap = Maps.newHashMap();

	/**
	 * Routes every row source through the map, so a source reached several times is cloned once.
	 * For example, a source that is both the query's FROM and the owner of a column expression
	 * yields one clone, and the cloned column points at the same object the cloned query selects
	 * from.
	 */
	@Override
	public RowSource visit(RowSource rowSource) {
		RowSource visited = rowSourceMap.get(rowSource);
		if (visited == null) {
			// A source not seen before is cloned by the base dispatch, which ends in one of the
			// visitXxx row-source methods below.
			visited = super.visit(rowSource);
			// The clone is stored only after super.visit returns. Later lookups compare keys with
			// RowSource's equals and hashCode and get this finished clone back.
			rowSourceMap.put(rowSource, visited);
		}
		return visited;
	}

	/**
	 * @see RowSources#disableSeparators(RowSource, Set)
	 */
	@Override
	protected RowSource visitDisableSeparators(RowSource visitedRowSource, Set<UUID> disabledSeparatorIds) {
		// The set of disabled separator ids is passed on as received; only the wrapped source has
		// been visited.
		return RowSources.disableSeparators(visitedRowSource, disabledSeparatorIds);
	}

	/**
	 * @see RowSources#reference(Expression, Entity)
	 */
	@Override
	protected RowSource visitEntityReferenceByPoint(Expression visitedExpression, Entity entity) {
		return RowSources.reference(visitedExpression, entity);
	}

	/**
	 * @see RowSources#fixedData(List, List)
	 */
	@Override
	protected RowSource visitFixedData(List<String> columns, List<List<Expression>> visitedData) {
		// The base visitor gives each row back as a List of Expression, but the factory takes one
		// ConstExpression array per row. Each element is cast back, and a visited cell that is not
		// a ConstExpression throws ClassCastException. Rows and cells keep their order: rows
		// [[1,'a'],[2,'b']] become two arrays of length 2 in the same sequence. The column names
		// are passed as received.
		return RowSources.fixedData(columns, visitedData.stream()
				.map(l -> l.stream().map(e -> (ConstExpression) e).toArray(ConstExpression[]::new))
				.collect(Collectors.toList()));
	}

	/**
	 * @see RowSources#fromEntity(Entity)
	 */
	@Override
	protected RowSource visitFromEntityReference(Entity entity) {
		// The source has no children to visit, so the clone is built from the entity alone.
		return RowSources.fromEntity(entity);
	}

	/**
	 * @see RowSources#join(JoinRowSource.JoinType, RowSource, RowSource, BooleanExpression)
	 */
	@Override
	protected RowSource visitJoinRowSource(JoinRowSource.JoinType joinType, RowSource visitedLeft,
			RowSource visitedRight, BooleanExpression visitedCondition) {
		// Both sides and the condition arrive already visited. When they reach the same original
		// source through visit, they share one clone from rowSourceMap, so the condition refers to
		// the cloned sides.
		return RowSources.join(joinType, visitedLeft, visitedRight, visitedCondition);
	}

	/**
	 * @see RowSources#namedRowSource(String, RowSourceWithColumns)
	 */
	@Override
	protected RowSource visitNamedRowSource(String name, RowSource visitedRowSource) {
		// The cast requires the clone of the wrapped source to be a RowSourceWithColumns; any
		// other kind throws ClassCastException.
		return RowSources.namedRowSource(name, (RowSourceWithColumns) visitedRowSource);
	}

	/**
	 * @see RowSources#namedRowSourceReference(String, List, List, List)
	 */
	@Override
	protected RowSource visitNamedRowSourceReference(String name, List<String> columns, List<DataTypeList> types,
			List<Boolean> nullable) {
		// The reference holds only a name and column metadata. It has no child node, and the three
		// parallel lists are passed as received.
		return RowSources.namedRowSourceReference(name, columns, types, nullable);
	}

	/**
	 * @see RowSources#from(List)
	 */
	@Override
	protected RowSource visitMultiRowSource(List<RowSource> visitedSources) {
		// Keeps the visited sources in their original order.
		return RowSources.from(visitedSources);
	}

	/**
	 * @see Expressions#attribute(EntityReference, Attribute)
	 */
	@Override
	protected Expression visitAttributeExpression(RowSource visitedEntityReference, Attribute attribute) {
		// The owning source has been cloned through visit, so the attribute is attached to the
		// shared clone; a clone that is not an EntityReference throws ClassCastException.
		return Expressions.attribute((EntityReference) visitedEntityReference, attribute);
	}

	/**
	 * @see RowSources#fromQuery(Query)
	 */
	@Override
	protected RowSource visitQueryRowSource(Query visitedQuery) {
		// The query has already been rebuilt by visitQuery before it is wrapped.
		return RowSources.fromQuery(visitedQuery);
	}

	/**
	 * @see Expressions#binaryValue(byte[])
	 */
	@Override
	protected Expression visitBinaryConstExpression(byte[] value) {
		return Expressions.binaryValue(value);
	}

	/**
	 * @see Expressions#adjustNumeric(int, int, boolean, Expression)
	 */
	@Override
	protected Expression visitAdjustNumericExpression(Expression expression, int length, int precision,
			boolean nonNegative) {
		// The factory takes its arguments in a different order from this method, with the visited
		// operand last.
		return Expressions.adjustNumeric(length, precision, nonNegative, expression);
	}

	/**
	 * @see Expressions#boolValue(boolean)
	 */
	@Override
	protected Expression visitBoolConstExpression(boolean value) {
		return Expressions.boolValue(value);
	}

	/**
	 * @see Expressions#boolToNumeric(Expression)
	 */
	@Override
	protected Expression visitBoolToNumericExpression(Expression visitedOperand) {
		return Expressions.boolToNumeric(visitedOperand);
	}

	/**
	 * @see Expressions#boolToString(Expression)
	 */
	@Override
	protected Expression visitBoolToStringExpression(Expression visitedOperand) {
		return Expressions.boolToString(visitedOperand);
	}

	/**
	 * @see Expressions#cast(Expression, DataTypeList)
	 */
	@Override
	protected Expression visitCastExpression(Expression visitedExpression, DataTypeList types) {
		return Expressions.cast(visitedExpression, types);
	}

	/**
	 * @see Expressions#coalesce(Expression, Expression)
	 */
	@Override
	protected Expression visitCoalesceExpression(Expression visitedExpression, Expression visitedIfNullExpression) {
		return Expressions.coalesce(visitedExpression, visitedIfNullExpression);
	}

	/**
	 * @see Expressions#column(RowSourceWithColumns, String)
	 */
	@Override
	protected Expression visitColumnExpression(RowSource visitedRowSource, String columnName) {
		return Expressions.column((RowSourceWithColumns) visitedRowSource, columnName);
	}

	/**
	 * @see Expressions#concat(Expression, Expression)
	 */
	@Override
	protected Expression visitConcatExpression(Expression visitedLeft, Expression visitedRight) {
		return Expressions.concat(visitedLeft, visitedRight);
	}

	/**
	 * @see Expressions#if_
	 */
	@Override
	protected Expression visitConditionalExpression(BooleanExpression visitedCondition,
			Expression visitedIfTrue, Expression visitedIfFalse) {
		// The branches are wrapped with then and else_ before they reach if_, because the factory
		// takes those wrappers and not bare expressions.
		return Expressions.if_(visitedCondition, Expressions.then(visitedIfTrue), Expressions.else_(visitedIfFalse));
	}

	/**
	 * @see Expressions#count()
	 */
	@Override
	protected Expression visitCountExpression() {
		return Expressions.count();
	}

	/**
	 * @see Expressions#createRefId(String)
	 */
	@Override
	protected Expression visitCreateRefIdExpression(String refTableName) {
		return Expressions.createRefId(refTableName);
	}

	/**
	 * @see Expressions#createUUID()
	 */
	@Override
	protected Expression visitCreateUUIDExpression() {
		return Expressions.createUUID();
	}

	/**
	 * @see Expressions#date(Expression)
	 */
	@Override
	protected Expression visitDateExpression(Expression visitedOperand) {
		return Expressions.date(visitedOperand);
	}

	/**
	 * @see Expressions#dateTimeValue(LocalDateTime)
	 */
	@Override
	protected Expression visitDateTimeConstExpression(LocalDateTime value) {
		// The LocalDateTime value is passed through unchanged.
		return Expressions.dateTimeValue(value);
	}

	/**
	 * @see Expressions#dateTime(Expression, Expression, Expression, Expression, Expression, Expression, Expression)
	 */
	@Override
	protected Expression visitDateTimeExpression(Expression visitedYear, Expression visitedMonth,
			Expression visitedDay, Expression visitedHours, Expression visitedMinutes, Expression visitedSeconds,
			Expression visitedMilliseconds) {
		// The seven visited parts are passed in the same year-to-milliseconds order in which they
		// arrive.
		return Expressions
				.dateTime(visitedYear, visitedMonth, visitedDay, visitedHours, visitedMinutes, visitedSeconds,
						visitedMilliseconds);
	}

	/**
	 * @see Expressions#dateTimePart(ChronoField, Expression)
	 */
	@Override
	protected Expression visitDateTimePartExpression(Expression visitedDate, ChronoField part) {
		// The factory takes the ChronoField first and the visited date second, the reverse of this
		// method's parameters.
		return Expressions.dateTimePart(part, visitedDate);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#dateTimeToString(Expression)
	 */
	@Override
	protected Expression visitDateTimeToStringExpression(Expression visitedOperand) {
		return Expressions.dateTimeToString(visitedOperand);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#dataTypeKindValue(DataTypeKind)
	 */
	@Override
	protected Expression visitDataTypeKindConstExpression(DataTypeKind dataTypeKind) {
		return Expressions.dataTypeKindValue(dataTypeKind);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#dimensionsHash(List)
	 */
	@Override
	protected Expression visitDimensionsHashExpression(
			List<AbstractExpressionVisitor.VisitedDimensionHashInfo<Expression>> visitedExpressions) {
		// Each visited entry is turned back into a dimension hash info, keeping its expression and
		// skipIfNull flag. The list order is preserved, so [(a, true), (b, false)] is rebuilt as
		// the same two entries in the same order.
		return Expressions.dimensionsHash(visitedExpressions.stream()
				.map(visited -> Expressions
						.dimHashInfo(visited.getVisitedDimensionExpression(), visited.isSkipIfNull()))
				.collect(Collectors.toList()));
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#eq(Expression, Expression)
	 */
	@Override
	protected BooleanExpression visitEqExpression(Expression visitedLeft, Expression visitedRight) {
		return Expressions.eq(visitedLeft, visitedRight);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#extendToTypes(Expression, DataTypeList)
	 */
	@Override
	protected Expression visitExtendToTypesExpression(Expression visitedExpression, DataTypeList types) {
		return Expressions.extendToTypes(visitedExpression, types);
	}

	/**
	 * @see Expressions#function(DataType, boolean, List, Function)
	 */
	@Override
	protected Expression visitFunctionExpression(DataType resultType, boolean nullable,
			List<Expression> visitedArguments, Function<Object[], Object> function) {
		// Only the arguments are visited. The result type, nullability and evaluation function
		// object are passed through without visiting.
		return Expressions.function(resultType, nullable, visitedArguments, function);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#internalKey(EntityReference)
	 */
	@Override
	protected Expression visitInternalKeyExpression(RowSource visitEntityReference) {
		// The visited source must still be an EntityReference, or the cast throws
		// ClassCastException.
		return Expressions.internalKey((EntityReference) visitEntityReference);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#gt(Expression, Expression)
	 */
	@Override
	protected BooleanExpression visitGtExpression(Expression visitedLeft, Expression visitedRight) {
		return Expressions.gt(visitedLeft, visitedRight);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#hasTypeKind(Expression, DataTypeKind)
	 */
	@Override
	protected BooleanExpression visitHasTypeKindExpression(Expression visitedExpression, DataTypeKind typeKind) {
		return Expressions.hasTypeKind(visitedExpression, typeKind);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#in(Expression, List)
	 */
	@Override
	protected BooleanExpression visitInExpression(Expression visitedTestExpression,
			List<Expression> visitedExpressions) {
		// The tested expression and each candidate are visited separately, and the candidates keep
		// their order.
		return Expressions.in(visitedTestExpression, visitedExpressions);
	}

	/**
	 * @see Expressions#integerValue(int)
	 */
	@Override
	protected Expression visitIntegerConstExpression(int value) {
		return Expressions.integerValue(value);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#isNull(Expression)
	 */
	@Override
	protected BooleanExpression visitIsNullExpression(Expression visitedExpression) {
		return Expressions.isNull(visitedExpression);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#isRefTo(Expression, Collection)
	 */
	@Override
	protected BooleanExpression visitIsRefToExpression(Expression visitedExpression, Collection<String> refTables) {
		// The collection of referenced table names is passed as received.
		return Expressions.isRefTo(visitedExpression, refTables);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#lt(Expression, Expression)
	 */
	@Override
	protected BooleanExpression visitLtExpression(Expression visitedLeft, Expression visitedRight) {
		return Expressions.lt(visitedLeft, visitedRight);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#modulo(Expression, Expression)
	 */
	@Override
	protected Expression visitModuloExpression(Expression visitedLeft, Expression visitedRight) {
		return Expressions.modulo(visitedLeft, visitedRight);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#multiply(Expression, Expression)
	 */
	@Override
	protected Expression visitMultiplyExpression(Expression visitedLeft, Expression visitedRight) {
		return Expressions.multiply(visitedLeft, visitedRight);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#not(BooleanExpression)
	 */
	@Override
	protected BooleanExpression visitNotExpression(BooleanExpression visitedExpression) {
		return Expressions.not(visitedExpression);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#nullValue(DataTypeList)
	 */
	@Override
	protected Expression visitNullConstExpression(DataTypeList types) {
		return Expressions.nullValue(types);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#numericValue(BigDecimal)
	 */
	@Override
	protected Expression visitNumericConstExpression(BigDecimal value) {
		return Expressions.numericValue(value);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#numericToBool(Expression)
	 */
	@Override
	protected Expression visitNumericToBoolExpression(Expression visitedOperand) {
		return Expressions.numericToBool(visitedOperand);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#numericToString(boolean, Expression)
	 */
	@Override
	protected Expression visitNumericToStringExpression(boolean ignoreFormatOptions, Expression visitedOperand) {
		// The formatting flag comes before the visited operand, as in the factory.
		return Expressions.numericToString(ignoreFormatOptions, visitedOperand);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#and(BooleanExpression, BooleanExpression)
	 */
	@Override
	protected BooleanExpression visitAndExpression(BooleanExpression visitedLeft, BooleanExpression visitedRight) {
		return Expressions.and(visitedLeft, visitedRight);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#or(BooleanExpression, BooleanExpression)
	 */
	@Override
	protected BooleanExpression visitOrExpression(BooleanExpression visitedLeft, BooleanExpression visitedRight) {
		return Expressions.or(visitedLeft, visitedRight);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#padStart(Expression, int, char)
	 */
	@Override
	protected Expression visitPadStartExpression(Expression visitedString, int length, char padChar) {
		// The length and pad character are copied as plain values; only the string operand is
		// visited.
		return Expressions.padStart(visitedString, length, padChar);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#parentRef(EntityReference)
	 */
	@Override
	protected Expression visitParentRefExpression(RowSource visitedEntityReference) {
		// The cast ties the clone to the shared cloned EntityReference for this source.
		return Expressions.parentRef((EntityReference) visitedEntityReference);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#plus(Expression, Expression)
	 */
	@Override
	protected Expression visitPlusExpression(Expression visitedLeft, Expression visitedRight) {
		return Expressions.plus(visitedLeft, visitedRight);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#reduceToTypes(Expression, Set)
	 */
	@Override
	protected Expression visitReduceToTypesExpression(Expression visitedOperand, Set<DataTypeKind> typeKinds) {
		// The set of type kinds is passed on as received.
		return Expressions.reduceToTypes(visitedOperand, typeKinds);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#refValue(RefConstExpression.RefValue)
	 */
	@Override
	protected Expression visitRefConstExpression(RefConstExpression.RefValue refValue) {
		// The RefValue is passed through as the same object and is not visited.
		return Expressions.refValue(refValue);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#refIdToBinary(Expression)
	 */
	@Override
	protected Expression visitRefIdToBinaryExpression(Expression visitedOperand) {
		return Expressions.refIdToBinary(visitedOperand);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#refTypeValue(String)
	 */
	@Override
	protected Expression visitedRefTypeConstExpression(String referenceName) {
		return Expressions.refTypeValue(referenceName);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#rowVersion()
	 */
	@Override
	protected Expression visitRowVersionExpression() {
		return Expressions.rowVersion();
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#scalar(QueryRowSource)
	 */
	@Override
	protected Expression visitScalarExpression(RowSource visitedRowSource) {
		// A scalar needs a query source, so the visited source must be a QueryRowSource, or the
		// cast throws ClassCastException.
		return Expressions.scalar((QueryRowSource) visitedRowSource);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#stringValue(String)
	 */
	@Override
	protected Expression visitStringConstExpression(String value) {
		return Expressions.stringValue(value);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#substring(int, int, Expression)
	 */
	@Override
	protected Expression visitSubstringExpression(Expression visitedString, int startPosition, int length) {
		// The factory takes the start position and length before the visited string.
		return Expressions.substring(startPosition, length, visitedString);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#subtract(Expression, Expression)
	 */
	@Override
	protected Expression visitSubtractExpression(Expression visitedLeft, Expression visitedRight) {
		return Expressions.subtract(visitedLeft, visitedRight);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#tryParseBool(Expression)
	 */
	@Override
	protected Expression visitTryParseBoolExpression(Expression visitedOperand) {
		return Expressions.tryParseBool(visitedOperand);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#tryParseDateTime(Expression)
	 */
	@Override
	protected Expression visitTryParseDateTimeExpression(Expression visitedOperand) {
		return Expressions.tryParseDateTime(visitedOperand);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#tryParseNumeric(Expression, int)
	 */
	@Override
	protected Expression visitTryParseNumericExpression(Expression visitedOperand, int precision) {
		// The precision is an int passed on unchanged.
		return Expressions.tryParseNumeric(visitedOperand, precision);
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#undefinedValue()
	 */
	@Override
	protected Expression visitUndefinedConstExpression() {
		return Expressions.undefinedValue();
	}

	/**
	 * @see com._1c.dmf.model.expressions.Expressions#adjustString(int, boolean, Expression)
	 */
	@Override
	protected Expression visitAdjustStringExpression(Expression expression, int length, boolean varying) {
		// The factory takes the length and varying flag first and the visited expression last.
		return Expressions.adjustString(length, varying, expression);
	}

	/**
	 * @see Queries#select
	 */
	@Override
	protected Query visitQuery(List<VisitedQueryColumn<Expression>> visitedColumns,
			RowSource visitedRowSource,
			@Nullable BooleanExpression visitedWhere, List<Expression> visitedGroupBy,
			@Nullable BooleanExpression visitedHaving) {
		// Each output column is rebuilt from its name and visited expression, in the original
		// order. The row source was cloned through visit, so expressions in WHERE, GROUP BY and
		// HAVING that point into it use the same clone. A null WHERE or HAVING stays null.
		return Queries.select(visitedColumns.stream()
				.map(visited -> Queries.column(visited.getName(), visited.getVisitedExpression()))
				.collect(Collectors.toList()), visitedRowSource, visitedWhere, visitedGroupBy,
				visitedHaving);
	}

}
