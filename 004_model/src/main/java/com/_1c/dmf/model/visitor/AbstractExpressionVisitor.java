/*
 * Converts a tree of model expressions, boolean conditions, row sources and queries into results
 * of four caller-chosen types: E for scalar expressions, B for conditions, RS for row sources and
 * Q for queries. Each of the four public visit overloads tests the node's runtime class with
 * instanceof and visits its children first. It then hands the converted children to one protected
 * abstract hook per node kind, so a subclass only combines results bottom up. Control moves
 * between the overloads as the tree mixes kinds: a column expression visits a row source, a query
 * row source visits a query, and a query visits expressions and conditions again. The class
 * declares no fields, so nothing is shared between calls unless a subclass adds state. A node
 * class with no matching branch raises UnsupportedEvaluableException carrying that node.
 */
package com._1c.dmf.model.visitor;

import com._1c.dmf.common.evaluation.UnsupportedEvaluableException;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.expressions.AdjustNumericExpression;
import com._1c.dmf.model.expressions.AdjustStringExpression;
import com._1c.dmf.model.expressions.AndExpression;
import com._1c.dmf.model.expressions.AttributeExpression;
import com._1c.dmf.model.expressions.BinaryConstExpression;
import com._1c.dmf.model.expressions.BinaryExpression;
import com._1c.dmf.model.expressions.BoolConstExpression;
import com._1c.dmf.model.expressions.BoolToNumericExpression;
import com._1c.dmf.model.expressions.BoolToStringExpression;
import com._1c.dmf.model.expressions.BooleanBinaryExpression;
import com._1c.dmf.model.expressions.BooleanExpression;
import com._1c.dmf.model.expressions.CastExpression;
import com._1c.dmf.model.expressions.CoalesceExpression;
import com._1c.dmf.model.expressions.ColumnExpression;
import com._1c.dmf.model.expressions.CompareExpression;
import com._1c.dmf.model.expressions.ConcatExpression;
import com._1c.dmf.model.expressions.ConditionalExpression;
import com._1c.dmf.model.expressions.ConstExpression;
import com._1c.dmf.model.expressions.CountExpression;
import com._1c.dmf.model.expressions.CreateRefIdExpression;
import com._1c.dmf.model.expressions.CreateUUIDExpression;
import com._1c.dmf.model.expressions.DataTypeKindConstExpression;
import com._1c.dmf.model.expressions.DateExpression;
import com._1c.dmf.model.expressions.DateTimeConstExpression;
import com._1c.dmf.model.expressions.DateTimeExpression;
import com._1c.dmf.model.expressions.DateTimePartExpression;
import com._1c.dmf.model.expressions.DateTimeToStringExpression;
import com._1c.dmf.model.expressions.DimensionsHashExpression;
import com._1c.dmf.model.expressions.EqExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.expressions.ExtendToTypesExpression;
import com._1c.dmf.model.expressions.FunctionExpression;
import com._1c.dmf.model.expressions.GtExpression;
import com._1c.dmf.model.expressions.HasTypeKindExpression;
import com._1c.dmf.model.expressions.InExpression;
import com._1c.dmf.model.expressions.IntegerConstExpression;
import com._1c.dmf.model.expressions.InternalKeyExpression;
import com._1c.dmf.model.expressions.IsNullExpression;
import com._1c.dmf.model.expressions.IsRefToExpression;
import com._1c.dmf.model.expressions.LtExpression;
import com._1c.dmf.model.expressions.ModuloExpression;
import com._1c.dmf.model.expressions.MultiplyExpression;
import com._1c.dmf.model.expressions.NotExpression;
import com._1c.dmf.model.expressions.NullConstExpression;
import com._1c.dmf.model.expressions.NumericConstExpression;
import com._1c.dmf.model.expressions.NumericToBoolExpression;
import com._1c.dmf.model.expressions.NumericToStringExpression;
import com._1c.dmf.model.expressions.OrExpression;
import com._1c.dmf.model.expressions.PadStartExpression;
import com._1c.dmf.model.expressions.ParentRefExpression;
import com._1c.dmf.model.expressions.PlusExpression;
import com._1c.dmf.model.expressions.ReduceToTypesExpression;
import com._1c.dmf.model.expressions.RefConstExpression;
import com._1c.dmf.model.expressions.RefIdToBinaryExpression;
import com._1c.dmf.model.expressions.RefTypeConstExpression;
import com._1c.dmf.model.expressions.RowVersionExpression;
import com._1c.dmf.model.expressions.ScalarExpression;
import com._1c.dmf.model.expressions.StringConstExpression;
import com._1c.dmf.model.expressions.SubstringExpression;
import com._1c.dmf.model.expressions.SubtractExpression;
import com._1c.dmf.model.expressions.TryParseBoolExpression;
import com._1c.dmf.model.expressions.TryParseDateTimeExpression;
import com._1c.dmf.model.expressions.TryParseNumericExpression;
import com._1c.dmf.model.expressions.UnaryExpression;
import com._1c.dmf.model.expressions.UndefinedConstExpression;
import com._1c.dmf.model.query.Query;
import com._1c.dmf.model.rowsources.DisableSeparators;
import com._1c.dmf.model.rowsources.EntityReferenceByPoint;
import com._1c.dmf.model.rowsources.FixedData;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.JoinRowSource;
import com._1c.dmf.model.rowsources.MultiRowSource;
import com._1c.dmf.model.rowsources.NamedRowSourceDefinition;
import com._1c.dmf.model.rowsources.NamedRowSourceReference;
import com._1c.dmf.model.rowsources.QueryRowSource;
import com._1c.dmf.model.rowsources.RowSource;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.temporal.ChronoField;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * E, B, RS and Q need not be related. A hook that takes a child of another kind receives that
 * kind's result type; for example, visitConditionalExpression takes a B condition and two E
 * branches, and visitQueryRowSource takes a Q.
 */
public abstract class AbstractExpressionVisitor<E, B, RS, Q> {

    /**
     * Dispatches a scalar expression by runtime class, with checks run in the written order and
     * the first match winning, so a new subclass of an already checked type must be tested above
     * its parent or it lands in the parent's branch. Java evaluates arguments left to right, so
     * sibling children are converted in the order they appear in each hook call. A null argument
     * fails every test and then throws NullPointerException at expression.getClass() rather than
     * UnsupportedEvaluableException.
     */
    public E visit(Expression expression) {
        // Constant, binary and unary nodes go to protected dispatchers instead of being split
        // here, so a subclass can override a whole group at once.
        if (expression instanceof ConstExpression) {
            return visitConstExpression((ConstExpression) expression);
        }
        if (expression instanceof BinaryExpression) {
            return visitBinaryExpression((BinaryExpression) expression);
        }
        if (expression instanceof UnaryExpression) {
            return visitUnaryExpression((UnaryExpression) expression);
        }
        // Only the numeric operand is visited; length, precision and the positive flag are passed
        // as plain values for the hook to apply to the converted operand.
        if (expression instanceof AdjustNumericExpression) {
            AdjustNumericExpression adjustNumericExpression = (AdjustNumericExpression) expression;
            return visitAdjustNumericExpression(visit(adjustNumericExpression.getNumericExpression()),
                    adjustNumericExpression.getLength(), adjustNumericExpression.getPrecision(),
                    adjustNumericExpression.isPositive());
        }
        // As with the numeric case, only the string operand is converted; length and the varying
        // flag pass through unchanged.
        if (expression instanceof AdjustStringExpression) {
            AdjustStringExpression adjustStringExpression = (AdjustStringExpression) expression;
            return visitAdjustStringExpression(visit(adjustStringExpression.getStringExpression()),
                    adjustStringExpression.getLength(), adjustStringExpression.isVarying());
        }
        // getEntityReference is visited through the RowSource overload, which is why the hook
        // receives an RS rather than an E.
        if (expression instanceof AttributeExpression) {
            AttributeExpression attributeExpression = (AttributeExpression) expression;
            return visitAttributeExpression(visit(attributeExpression.getEntityReference()),
                    attributeExpression.getAttribute());
        }
        // The target type list is passed unchanged; only the expression being cast is converted.
        if (expression instanceof CastExpression) {
            CastExpression castExpression = (CastExpression) expression;
            return visitCastExpression(visit(castExpression.getExpression()), castExpression.getTypes());
        }
        // The main expression is converted before the fallback, and both are always converted,
        // whether or not the main one would be null.
        if (expression instanceof CoalesceExpression) {
            CoalesceExpression coalesceExpression = (CoalesceExpression) expression;
            return visitCoalesceExpression(visit(coalesceExpression.getExpression()),
                    visit(coalesceExpression.getIfNullExpression()));
        }
        // The row source is converted first and the column name is attached unchanged, for the
        // hook to resolve against that converted source.
        if (expression instanceof ColumnExpression) {
            ColumnExpression columnExpression = (ColumnExpression) expression;
            return visitColumnExpression(visit(columnExpression.getRowSource()),
                    columnExpression.getColumnName());
        }
        // The condition resolves to the BooleanExpression overload and yields a B, while both
        // branches yield E; all three are converted regardless of what the condition would later
        // evaluate to.
        if (expression instanceof ConditionalExpression) {
            ConditionalExpression conditionalExpression = (ConditionalExpression) expression;
            return visitConditionalExpression(visit(conditionalExpression.getCondition()),
                    visit(conditionalExpression.getIfTrueExpression()),
                    visit(conditionalExpression.getIfFalseExpression()));
        }
        // Count, UUID creation and row version have no operands, so their hooks take no arguments.
        if (expression instanceof CountExpression) {
            return visitCountExpression();
        }
        // Only the table name string is passed; nothing is visited.
        if (expression instanceof CreateRefIdExpression) {
            return visitCreateRefIdExpression(((CreateRefIdExpression) expression).getRefTableName());
        }
        if (expression instanceof CreateUUIDExpression) {
            return visitCreateUUIDExpression();
        }
        // The seven components are visited from year down to milliseconds in this order, matching
        // the hook's parameter order, so a visitor with side effects sees them in that sequence.
        if (expression instanceof DateTimeExpression) {
            DateTimeExpression dateTimeExpression = (DateTimeExpression) expression;
            return visitDateTimeExpression(visit(dateTimeExpression.getYearExpression()),
                    visit(dateTimeExpression.getMonthExpression()),
                    visit(dateTimeExpression.getDayExpression()),
                    visit(dateTimeExpression.getHoursExpression()),
                    visit(dateTimeExpression.getMinutesExpression()),
                    visit(dateTimeExpression.getSecondsExpression()),
                    visit(dateTimeExpression.getMillisecondsExpression())
            );
        }
        // part is passed as the ChronoField held by the node, alongside the converted date
        // operand.
        if (expression instanceof DateTimePartExpression) {
            DateTimePartExpression dateTimePartExpression = (DateTimePartExpression) expression;
            return visitDateTimePartExpression(
                    visit(dateTimePartExpression.getDateExpression()),
                    dateTimePartExpression.getPart());
        }
        // Each dimension becomes a VisitedDimensionHashInfo pairing its converted expression with
        // its skipIfNull flag. List order is kept, so the hook sees dimension i at index i, and an
        // empty dimension list yields an empty list.
        if (expression instanceof DimensionsHashExpression) {
            DimensionsHashExpression dimensionsHashExpression = (DimensionsHashExpression) expression;
            return visitDimensionsHashExpression(
                    dimensionsHashExpression.getDimensions().stream()
                    .map(dim -> new VisitedDimensionHashInfo<>(visit(dim.getDimensionExpression()), dim.isSkipIfNull()))
                    .collect(Collectors.toList())
            );
        }
        if (expression instanceof ExtendToTypesExpression) {
            ExtendToTypesExpression extendToTypesExpression = (ExtendToTypesExpression) expression;
            return visitExtendToTypesExpression(visit(extendToTypesExpression.getExpression()),
                    extendToTypesExpression.getTypes());
        }
        // The result type is taken from getTypes().getSingleType(), and each argument is visited
        // in list order. The function object is passed through untouched, so the hook decides
        // whether to call it or translate the call.
        if (expression instanceof FunctionExpression) {
            FunctionExpression functionExpression = (FunctionExpression) expression;
            return visitFunctionExpression(functionExpression.getTypes().getSingleType(),
                    functionExpression.isNullable(),
                    functionExpression.getArguments().stream().map(this::visit).collect(Collectors.toList()),
                    functionExpression.getFunction());
        }
        // The entity reference is a row source, converted to an RS before the hook sees it;
        // ParentRef below follows the same pattern.
        if (expression instanceof InternalKeyExpression) {
            return visitInternalKeyExpression(visit(((InternalKeyExpression) expression).getEntityReference()));
        }
        // The ignore-format flag comes before the converted operand, matching the hook's parameter
        // order.
        if (expression instanceof NumericToStringExpression) {
            NumericToStringExpression numericToStringExpression = (NumericToStringExpression) expression;
            return visitNumericToStringExpression(numericToStringExpression.isIgnoreFormatOptions(),
                    visit(numericToStringExpression.getOperand()));
        }
        // Length and pad character are plain values; only the string operand is converted.
        if (expression instanceof PadStartExpression) {
            PadStartExpression padStartExpression = (PadStartExpression) expression;
            return visitPadStartExpression(visit(padStartExpression.getStringExpression()),
                    padStartExpression.getLength(), padStartExpression.getPadChar());
        }
        if (expression instanceof ParentRefExpression) {
            ParentRefExpression parentRefExpression = (ParentRefExpression) expression;
            return visitParentRefExpression(visit(parentRefExpression.getEntityReference()));
        }
        // The set of type kinds is passed as is; only the operand is converted.
        if (expression instanceof ReduceToTypesExpression) {
            ReduceToTypesExpression reduceToTypesExpression = (ReduceToTypesExpression) expression;
            return visitReduceToTypesExpression(
                    visit(reduceToTypesExpression.getOperand()), reduceToTypesExpression.getTypeKinds());
        }
        if (expression instanceof RowVersionExpression) {
            return visitRowVersionExpression();
        }
        // A scalar expression is built over a row source, so the hook receives that source's RS
        // result.
        if (expression instanceof ScalarExpression) {
            return visitScalarExpression(visit(((ScalarExpression) expression).getRowSource()));
        }
        // The start position and length are plain ints passed with the converted string
        // expression.
        if (expression instanceof SubstringExpression) {
            SubstringExpression substringExpression = (SubstringExpression) expression;
            return visitSubstringExpression(visit(substringExpression.getExpression()),
                    substringExpression.getStartPosition(), substringExpression.getLength());
        }
        // Precision is a plain int passed with the converted operand.
        if (expression instanceof TryParseNumericExpression) {
            TryParseNumericExpression tryParseNumericExpression = (TryParseNumericExpression) expression;
            return visitTryParseNumericExpression(visit(tryParseNumericExpression.getOperand()),
                    tryParseNumericExpression.getPrecision());
        }
        // Reached by any Expression subclass not matched above. The message names both this
        // visitor's class and the node's class, and the node itself travels with the exception.
        throw new UnsupportedEvaluableException(
                IMessagesList.Messages.unsupported_evaluable(getClass(), expression.getClass()), expression);
    }

    /**
     * Uses the same first-match dispatch for conditions. Binary logic and comparisons go to
     * protected dispatchers. The remaining kinds convert their scalar operands through
     * visit(Expression) and return a B, except NotExpression, which visits a nested condition.
     */
    public B visit(BooleanExpression booleanExpression) {
        if (booleanExpression instanceof BooleanBinaryExpression) {
            return visitBooleanBinaryExpression((BooleanBinaryExpression) booleanExpression);
        }
        if (booleanExpression instanceof CompareExpression) {
            return visitCompareExpression((CompareExpression) booleanExpression);
        }
        // The operand is a scalar expression converted to E; the type kind is passed unchanged for
        // the hook to test against.
        if (booleanExpression instanceof HasTypeKindExpression) {
            HasTypeKindExpression hasTypeKindExpression = (HasTypeKindExpression) booleanExpression;
            return visitHasTypeKindExpression(visit(hasTypeKindExpression.getExpression()),
                    hasTypeKindExpression.getTypeKind());
        }
        // The test expression is converted first, then each candidate in list order; an empty
        // candidate list reaches the hook as an empty list.
        if (booleanExpression instanceof InExpression) {
            InExpression inExpression = (InExpression) booleanExpression;
            return visitInExpression(visit(inExpression.getTestExpression()),
                    inExpression.getExpressions().stream().map(this::visit).collect(Collectors.toList()));
        }
        // The tested value is a scalar expression, so it is converted to E before the hook builds
        // the B result.
        if (booleanExpression instanceof IsNullExpression) {
            IsNullExpression isNullExpression = (IsNullExpression) booleanExpression;
            return visitIsNullExpression(visit(isNullExpression.getExpression()));
        }
        // The reference table names are passed unchanged as a collection.
        if (booleanExpression instanceof IsRefToExpression) {
            IsRefToExpression isRefToExpression = (IsRefToExpression) booleanExpression;
            return visitIsRefToExpression(visit(isRefToExpression.getExpression()),
                    isRefToExpression.getRefTables());
        }
        // getExpression resolves to the BooleanExpression overload here, since visitNotExpression
        // takes a B.
        if (booleanExpression instanceof NotExpression) {
            NotExpression notExpression = (NotExpression) booleanExpression;
            return visitNotExpression(visit(notExpression.getExpression()));
        }
        // Unmatched condition kinds fail the same way as unmatched scalar expressions, with the
        // node attached.
        throw new UnsupportedEvaluableException(
                IMessagesList.Messages.unsupported_evaluable(getClass(), booleanExpression.getClass()),
                booleanExpression);
    }

    /**
     * Dispatches row sources. Wrapping sources such as DisableSeparators visit the wrapped source
     * first, so the hook wraps an already converted RS.
     */
    public RS visit(RowSource rowSource) {
        if (rowSource instanceof DisableSeparators) {
            DisableSeparators disableSeparators = (DisableSeparators) rowSource;
            return visitDisableSeparators(visit(disableSeparators.getRowSource()),
                    disableSeparators.getDisabledSeparatorIds());
        }
        // The point reference is a scalar expression converted to E and paired with the target
        // entity, so this source is built from a value rather than from another row source.
        if (rowSource instanceof EntityReferenceByPoint) {
            EntityReferenceByPoint entityReferenceByPoint = (EntityReferenceByPoint) rowSource;
            return visitEntityReferenceByPoint(visit(entityReferenceByPoint.getReferenceExpression()),
                    entityReferenceByPoint.getEntity());
        }
        // Each data row is an array of expressions. Every cell is visited and each row becomes a
        // list with positions kept, so data.get(r).get(c) corresponds to row r, column c of
        // getData(). The column names are passed unchanged.
        if (rowSource instanceof FixedData) {
            FixedData fixedData = (FixedData) rowSource;
            return visitFixedData(fixedData.getColumns(),
                    fixedData.getData()
                        .stream()
                        .map(row -> Arrays.stream(row).map(this::visit).collect(Collectors.toList()))
                        .collect(Collectors.toList()));
        }
        // Only the entity is passed; nothing is visited.
        if (rowSource instanceof FromEntityReference) {
            return visitFromEntityReference(((FromEntityReference) rowSource).getEntity());
        }
        // Left, right and condition are converted in that order, and the condition becomes a B;
        // the join type is passed as is.
        if (rowSource instanceof JoinRowSource) {
            JoinRowSource joinRowSource = (JoinRowSource) rowSource;
            return visitJoinRowSource(joinRowSource.getJoinType(),
                    visit(joinRowSource.getLeft()), visit(joinRowSource.getRight()),
                    visit(joinRowSource.getCondition()));
        }
        // The definition's inner source is converted and paired with its name. A reference to that
        // name, handled next, does not visit it again.
        if (rowSource instanceof NamedRowSourceDefinition) {
            NamedRowSourceDefinition namedRowSourceDefinition = (NamedRowSourceDefinition) rowSource;
            return visitNamedRowSource(namedRowSourceDefinition.getName(),
                    visit(namedRowSourceDefinition.getRowSource()));
        }
        // A reference converts nothing. It passes its name plus three parallel lists, each built
        // by walking getColumns(), so index i describes the same column in all three. For columns
        // [a, b], the hook gets types [getColumnTypes(a), getColumnTypes(b)] and nullable
        // [isNullable(a), isNullable(b)].
        if (rowSource instanceof NamedRowSourceReference) {
            NamedRowSourceReference reference = (NamedRowSourceReference) rowSource;
            return visitNamedRowSourceReference(reference.getName(),
                    reference.getColumns(),
                    reference.getColumns().stream().map(reference::getColumnTypes).collect(Collectors.toList()),
                    reference.getColumns().stream().map(reference::isNullable).collect(Collectors.toList()));
        }
        // Every member row source is converted in list order into a list of RS.
        if (rowSource instanceof MultiRowSource) {
            return visitMultiRowSource(((MultiRowSource) rowSource).getRowSources().stream()
                    .map(this::visit)
                    .collect(Collectors.toList()));
        }
        // The nested query goes through visit(Query), so the hook receives a Q.
        if (rowSource instanceof QueryRowSource) {
            return visitQueryRowSource(visit(((QueryRowSource) rowSource).getQuery()));
        }
        // Unmatched row source kinds raise the same exception, with the row source attached.
        throw new UnsupportedEvaluableException(
                IMessagesList.Messages.unsupported_evaluable(getClass(), rowSource.getClass()), rowSource);
    }

    /**
     * Converts the columns first, then FROM, WHERE, GROUP BY and HAVING, matching the argument
     * order. WHERE and HAVING are optional and are checked for null here, so the hook receives
     * null for an absent clause instead of visit being called with null. GROUP BY expressions
     * become a list that is empty when getGroupBy() is empty. Each column's name is kept beside
     * its converted expression in a VisitedQueryColumn.
     */
    public Q visit(Query query) {
        return visitQuery(
                query.getColumns().stream()
                    .map(column -> new VisitedQueryColumn<>(column.getName(), visit(column.getExpression())))
                    .collect(Collectors.toList()),
                visit(query.getFrom()),
                query.getWhere() != null ? visit(query.getWhere()) : null,
                query.getGroupBy().stream().map(this::visit).collect(Collectors.toList()),
                query.getHaving() != null ? visit(query.getHaving()) : null
        );
    }

    /**
     * Splits constants by concrete class and unwraps the stored value, so hooks receive plain Java
     * values such as a byte array, boolean, int, BigDecimal, LocalDateTime or String instead of
     * the node. It is protected so a subclass can replace the whole constant group.
     */
    protected E visitConstExpression(ConstExpression constExpression) {
        if (constExpression instanceof BinaryConstExpression) {
            return visitBinaryConstExpression(((BinaryConstExpression) constExpression).getBinaryValue());
        }
        if (constExpression instanceof BoolConstExpression) {
            return visitBoolConstExpression(((BoolConstExpression) constExpression).getBoolValue());
        }
        if (constExpression instanceof DataTypeKindConstExpression) {
            return visitDataTypeKindConstExpression(((DataTypeKindConstExpression) constExpression).getDataTypeKind());
        }
        if (constExpression instanceof DateTimeConstExpression) {
            return visitDateTimeConstExpression(((DateTimeConstExpression) constExpression).getDateTimeValue());
        }
        if (constExpression instanceof IntegerConstExpression) {
            return visitIntegerConstExpression(((IntegerConstExpression) constExpression).getIntegerValue());
        }
        // A null constant carries no value, so its declared types are passed instead, letting the
        // hook produce a typed null.
        if (constExpression instanceof NullConstExpression) {
            return visitNullConstExpression(constExpression.getTypes());
        }
        if (constExpression instanceof NumericConstExpression) {
            return visitNumericConstExpression(((NumericConstExpression) constExpression).getNumericValue());
        }
        if (constExpression instanceof RefConstExpression) {
            return visitRefConstExpression(((RefConstExpression) constExpression).getRefValue());
        }
        // This branch calls the hook named visitedRefTypeConstExpression and passes only the
        // reference name.
        if (constExpression instanceof RefTypeConstExpression) {
            return visitedRefTypeConstExpression(((RefTypeConstExpression) constExpression).getReferenceName());
        }
        if (constExpression instanceof StringConstExpression) {
            return visitStringConstExpression(((StringConstExpression) constExpression).getStringValue());
        }
        // Undefined has no payload, so its hook takes no arguments.
        if (constExpression instanceof UndefinedConstExpression) {
            return visitUndefinedConstExpression();
        }
        // Reached when a ConstExpression subclass has no branch above.
        throw new UnsupportedEvaluableException(
                IMessagesList.Messages.unsupported_evaluable(getClass(), constExpression.getClass()),
                constExpression);
    }

    /**
     * Both operands are visited before the concrete operator is known, left then right, so an
     * unmatched binary subclass still converts both children before the exception is thrown.
     */
    protected E visitBinaryExpression(BinaryExpression binaryExpression) {
        E visitedLeft = visit(binaryExpression.getLeft());
        E visitedRight = visit(binaryExpression.getRight());
        if (binaryExpression instanceof ConcatExpression) {
            return visitConcatExpression(visitedLeft, visitedRight);
        }
        if (binaryExpression instanceof ModuloExpression) {
            return visitModuloExpression(visitedLeft, visitedRight);
        }
        if (binaryExpression instanceof MultiplyExpression) {
            return visitMultiplyExpression(visitedLeft, visitedRight);
        }
        if (binaryExpression instanceof PlusExpression) {
            return visitPlusExpression(visitedLeft, visitedRight);
        }
        if (binaryExpression instanceof SubtractExpression) {
            return visitSubtractExpression(visitedLeft, visitedRight);
        }
        throw new UnsupportedEvaluableException(
                IMessagesList.Messages.unsupported_evaluable(getClass(), binaryExpression.getClass()),
                binaryExpression);
    }

    /**
     * The single operand is converted once up front, and that same value is passed to whichever
     * conversion hook matches.
     */
    protected E visitUnaryExpression(UnaryExpression unaryExpression) {
        E visitedOperand = visit(unaryExpression.getOperand());
        if (unaryExpression instanceof BoolToNumericExpression) {
            return visitBoolToNumericExpression(visitedOperand);
        }
        if (unaryExpression instanceof BoolToStringExpression) {
            return visitBoolToStringExpression(visitedOperand);
        }
        if (unaryExpression instanceof DateExpression) {
            return visitDateExpression(visitedOperand);
        }
        if (unaryExpression instanceof DateTimeToStringExpression) {
            return visitDateTimeToStringExpression(visitedOperand);
        }
        if (unaryExpression instanceof NumericToBoolExpression) {
            return visitNumericToBoolExpression(visitedOperand);
        }
        if (unaryExpression instanceof RefIdToBinaryExpression) {
            return visitRefIdToBinaryExpression(visitedOperand);
        }
        if (unaryExpression instanceof TryParseBoolExpression) {
            return visitTryParseBoolExpression(visitedOperand);
        }
        if (unaryExpression instanceof TryParseDateTimeExpression) {
            return visitTryParseDateTimeExpression(visitedOperand);
        }
        throw new UnsupportedEvaluableException(
                IMessagesList.Messages.unsupported_evaluable(getClass(), unaryExpression.getClass()),
                unaryExpression);
    }

    /**
     * Operands here are conditions, converted through the BooleanExpression overload to B; only
     * AND and OR are dispatched.
     */
    protected B visitBooleanBinaryExpression(BooleanBinaryExpression booleanBinaryExpression) {
        B visitedLeft = visit(booleanBinaryExpression.getLeft());
        B visitedRight = visit(booleanBinaryExpression.getRight());
        if (booleanBinaryExpression instanceof AndExpression) {
            return visitAndExpression(visitedLeft, visitedRight);
        }
        if (booleanBinaryExpression instanceof OrExpression) {
            return visitOrExpression(visitedLeft, visitedRight);
        }
        throw new UnsupportedEvaluableException(
                IMessagesList.Messages.unsupported_evaluable(getClass(), booleanBinaryExpression.getClass()),
                booleanBinaryExpression);
    }

    /**
     * Comparison operands are scalar expressions converted to E, and the hooks turn the pair into
     * a B. Only equality, greater-than and less-than are dispatched; both sides are converted
     * before the kind is checked.
     */
    protected B visitCompareExpression(CompareExpression compareExpression) {
        E visitedLeft = visit(compareExpression.getLeft());
        E visitedRight = visit(compareExpression.getRight());
        if (compareExpression instanceof EqExpression) {
            return visitEqExpression(visitedLeft, visitedRight);
        }
        if (compareExpression instanceof GtExpression) {
            return visitGtExpression(visitedLeft, visitedRight);
        }
        if (compareExpression instanceof LtExpression) {
            return visitLtExpression(visitedLeft, visitedRight);
        }
        throw new UnsupportedEvaluableException(
                IMessagesList.Messages.unsupported_evaluable(getClass(), compareExpression.getClass()),
                compareExpression);
    }

    /**
     * From here on, each abstract hook receives children already converted by the visit overloads,
     * so an implementation only combines E, B, RS and Q values with the plain settings passed
     * beside them.
     */
    protected abstract E visitAdjustNumericExpression(E operand, int length, int precision, boolean positive);

    protected abstract E visitAdjustStringExpression(E operand, int length, boolean varying);

    protected abstract B visitAndExpression(B left, B right);

    /**
     * entityReference is the RS of the row source the attribute is read from; the attribute is
     * passed unchanged.
     */
    protected abstract E visitAttributeExpression(RS entityReference, Attribute attribute);

    /**
     * Receives the byte array held by the constant as returned by getBinaryValue.
     */
    protected abstract E visitBinaryConstExpression(byte[] value);

    protected abstract E visitBoolConstExpression(boolean value);

    protected abstract E visitBoolToNumericExpression(E operand);

    protected abstract E visitBoolToStringExpression(E operand);

    protected abstract E visitCastExpression(E expression, DataTypeList types);

    protected abstract E visitCoalesceExpression(E expression, E ifNullExpression);

    protected abstract E visitColumnExpression(RS rowSource, String columnName);

    protected abstract E visitConcatExpression(E left, E right);

    /**
     * The condition is the converted B; both branches arrive converted even though only one may
     * apply.
     */
    protected abstract E visitConditionalExpression(B condition, E ifTrue, E ifFalse);

    protected abstract E visitCountExpression();

    protected abstract E visitCreateRefIdExpression(String refTableName);

    protected abstract E visitCreateUUIDExpression();

    protected abstract E visitDateExpression(E operand);

    protected abstract E visitDateTimeConstExpression(LocalDateTime dateTime);

    protected abstract E visitDateTimeExpression(E year,
            E month, E day, E hours, E minutes, E seconds, E milliseconds);

    /**
     * part is a ChronoField naming which component to take from the converted date expression.
     */
    protected abstract E visitDateTimePartExpression(E dateExpression, ChronoField part);

    protected abstract E visitDateTimeToStringExpression(E operand);

    protected abstract E visitDataTypeKindConstExpression(DataTypeKind dataTypeKind);

    /**
     * Entries follow the order of the expression's dimensions, each with its own skipIfNull flag.
     */
    protected abstract E visitDimensionsHashExpression(List<VisitedDimensionHashInfo<E>> dimensions);

    protected abstract B visitEqExpression(E left, E right);

    protected abstract E visitExtendToTypesExpression(E expression, DataTypeList types);

    /**
     * type is the expression's single declared type. The function takes argument values as an
     * Object array and returns one Object.
     */
    protected abstract E visitFunctionExpression(DataType type, boolean nullable,
            List<E> arguments, Function<Object[], Object> function);

    protected abstract E visitInternalKeyExpression(RS entityReference);

    protected abstract B visitGtExpression(E left, E right);

    protected abstract B visitHasTypeKindExpression(E expression, DataTypeKind typeKind);

    /**
     * expressions is empty when the IN node has no candidates.
     */
    protected abstract B visitInExpression(E testExpression, List<E> expressions);

    protected abstract E visitIntegerConstExpression(int value);

    protected abstract B visitIsNullExpression(E expression);

    protected abstract B visitIsRefToExpression(E expression, Collection<String> refTables);

    protected abstract B visitLtExpression(E left, E right);

    protected abstract E visitModuloExpression(E left, E right);

    protected abstract E visitMultiplyExpression(E left, E right);

    protected abstract B visitNotExpression(B expression);

    /**
     * types is the null constant's declared type list, not a value.
     */
    protected abstract E visitNullConstExpression(DataTypeList types);

    protected abstract E visitNumericConstExpression(BigDecimal value);

    protected abstract E visitNumericToBoolExpression(E operand);

    protected abstract E visitNumericToStringExpression(boolean ignoreFormatOptions, E operand);

    protected abstract B visitOrExpression(B left, B right);

    protected abstract E visitPadStartExpression(E stringExpression, int length, char padChar);

    protected abstract E visitParentRefExpression(RS entityReference);

    protected abstract E visitPlusExpression(E left, E right);

    protected abstract E visitReduceToTypesExpression(E operand, Set<DataTypeKind> typeKinds);

    /**
     * Receives the RefConstExpression.RefValue unchanged from the constant.
     */
    protected abstract E visitRefConstExpression(RefConstExpression.RefValue refValue);

    protected abstract E visitRefIdToBinaryExpression(E operand);

    /**
     * The name starts with "visited", not "visit"; a subclass must override this exact name.
     */
    protected abstract E visitedRefTypeConstExpression(String referenceName);

    protected abstract E visitRowVersionExpression();

    protected abstract E visitScalarExpression(RS rowSource);

    protected abstract E visitStringConstExpression(String stringValue);

    protected abstract E visitSubstringExpression(E expression, int startPosition, int length);

    protected abstract E visitSubtractExpression(E left, E right);

    protected abstract E visitTryParseBoolExpression(E operand);

    protected abstract E visitTryParseDateTimeExpression(E operand);

    protected abstract E visitTryParseNumericExpression(E operand, int precision);

    protected abstract E visitUndefinedConstExpression();

    /**
     * rowSource is already converted; disabledSeparatorIds is the set of UUIDs taken from the
     * node.
     */
    protected abstract RS visitDisableSeparators(RS rowSource, Set<UUID> disabledSeparatorIds);

    /**
     * referenceExpression is the converted point value; entity is the target passed unchanged.
     */
    protected abstract RS visitEntityReferenceByPoint(E referenceExpression, Entity entity);

    protected abstract RS visitFixedData(List<String> columns, List<List<E>> data);

    protected abstract RS visitFromEntityReference(Entity entity);

    /**
     * The condition is a converted B, and left and right are converted RS values.
     */
    protected abstract RS visitJoinRowSource(JoinRowSource.JoinType joinType, RS left, RS right, B condition);

    protected abstract RS visitNamedRowSource(String name, RS rowSource);

    /**
     * The three lists are parallel and indexed by column position; see the reference branch in
     * visit(RowSource).
     */
    protected abstract RS visitNamedRowSourceReference(String name, List<String> columns,
            List<DataTypeList> columnTypes, List<Boolean> nullable);

    protected abstract RS visitMultiRowSource(List<RS> rowSources);

    /**
     * query is the Q produced by visit(Query) for the nested query.
     */
    protected abstract RS visitQueryRowSource(Q query);

    /**
     * where and having are null when the query has no such clause, and groupBy may be empty;
     * columns keep the query's column order.
     */
    protected abstract Q visitQuery(List<VisitedQueryColumn<E>> columns, RS from,
            @Nullable B where, List<E> groupBy, @Nullable B having);

    /**
     * Pairs an output column's name with its converted expression for visitQuery. Only the name is
     * checked, so the expression value may be any E, including null.
     */
    protected static class VisitedQueryColumn<E> {

        private final String name;
        private final E visitedExpression;

        public VisitedQueryColumn(String name, E visitedExpression) {
            // Guava's checkNotNull throws NullPointerException with this message when name is
            // null, before any field is set.
            Preconditions.checkNotNull(name, "name must not be null");
            this.name = name;
            this.visitedExpression = visitedExpression;
        }

        public String getName() {
            return name;
        }

        public E getVisitedExpression() {
            return visitedExpression;
        }
    }

    /**
     * Carries a converted hash dimension together with the skipIfNull flag copied from the model
     * dimension, so the flag is still available to visitDimensionsHashExpression after conversion.
     */
    protected static class VisitedDimensionHashInfo<E> {

        private final E visitedDimensionExpression;
        private final boolean skipIfNull;

        public VisitedDimensionHashInfo(E visitedDimensionExpression, boolean skipIfNull) {
            this.visitedDimensionExpression = visitedDimensionExpression;
            this.skipIfNull = skipIfNull;
        }

        public E getVisitedDimensionExpression() {
            return visitedDimensionExpression;
        }

        public boolean isSkipIfNull() {
            return skipIfNull;
        }
    }
}
