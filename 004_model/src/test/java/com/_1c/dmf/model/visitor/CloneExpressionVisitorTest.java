/*
 * Checks CloneExpressionVisitor. A cloned query is a deep copy in which every row source is a new
 * object, and each original source is cloned once, so all expressions that used it point to the
 * same copy. Entities and attributes of the model are shared rather than copied. A long list of
 * expressions checks that the clone of each node kind equals its original and has the same types.
 * An anonymous Expression subclass checks that an unknown node kind is refused with
 * UnsupportedEvaluableException.
 */
package com._1c.dmf.model.visitor;

import static com._1c.dmf.model.entities.Attribute.AttributeBuilder.attribute;
import static com._1c.dmf.model.entities.DataType.numeric;
import static com._1c.dmf.model.entities.DataType.refSelf;
import static com._1c.dmf.model.entities.DataType.string;
import static com._1c.dmf.model.entities.DataTypeList.typeList;
import static com._1c.dmf.model.entities.Entity.EntityBuilder.entity;
import static com._1c.dmf.model.expressions.Expressions.*;
import static com._1c.dmf.model.expressions.Expressions.attribute;
import static com._1c.dmf.model.expressions.Expressions.column;
import static com._1c.dmf.model.query.Queries.column;
import static com._1c.dmf.model.query.Queries.columns;
import static com._1c.dmf.model.query.Queries.groupBy;
import static com._1c.dmf.model.query.Queries.having;
import static com._1c.dmf.model.query.Queries.select;
import static com._1c.dmf.model.query.Queries.where;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.dmf.common.evaluation.UnsupportedEvaluableException;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com._1c.dmf.model.entities.EntitiesModel.EntitiesModelBuilder;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.expressions.AttributeExpression;
import com._1c.dmf.model.expressions.ConstExpression;
import com._1c.dmf.model.expressions.Expression;
import com._1c.dmf.model.query.Query;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.JoinRowSource;
import com._1c.dmf.model.rowsources.NamedRowSource;
import com._1c.dmf.model.rowsources.QueryRowSource;
import com._1c.dmf.model.rowsources.RowSource;
import com._1c.dmf.model.rowsources.RowSources;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.temporal.ChronoField;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CloneExpressionVisitorTest {

    /**
     * The model's only entity, Goods: non-null refSelf id, string(9) code and nullable
     * numeric(15,2) price.
     */
    private final Entity goods = EntitiesModelBuilder.entitiesModel(CompatibilityMode.VERSION_8_3_10)
            .add(entity("Goods")
                    .add(attribute("id", typeList(refSelf("Goods")), false))
                    .add(attribute("code", typeList(string(9, false)), false))
                    .add(attribute("price", typeList(numeric(15, 2)), true)))
            .build().iterator().next();
    private final Attribute id = goods.getAttributeByName("id");
    private final Attribute code = goods.getAttributeByName("code");

    @Test
    void cloneIsADeepCopyThatClonesEachRowSourceOnceAndSharesTheModel() {
        // Two sources over the same entity, as in a self-join. Identity keeps them apart, and the
        // clone must keep them apart too.
        FromEntityReference left = RowSources.fromEntity(goods);
        FromEntityReference right = RowSources.fromEntity(goods);
        NamedRowSource codes = RowSources.namedRowSource("codes", RowSources.fixedData(Arrays.asList("code"),
                Arrays.<ConstExpression[]>asList(new ConstExpression[] { stringValue("A-1") })));
        // The from list combines a separator wrapper around a left join, a named fixed-data
        // source, a reference to that named source and a reference by point. This gives the
        // visitor many row-source kinds to copy within one query.
        RowSource from = RowSources.from(
                RowSources.disableSeparators(RowSources.leftJoin(left, right,
                        RowSources.on(eq(attribute(left, id), attribute(right, id)))), ImmutableSet.of(UUID.randomUUID())),
                codes, RowSources.namedRowSourceReference(codes),
                RowSources.reference(attribute(left, id), goods));
        // The left, right and codes sources are used across the columns, where, group by and
        // having clauses. Each use must resolve to the same cloned source.
        Query query = select(columns(
                        column("code", attribute(left, code)),
                        column("same", toBool(eq(attribute(right, code), column(codes, "code")))),
                        column("n", count())),
                from, where(in(attribute(left, code), Arrays.asList(stringValue("A-1"), stringValue("A-2")))),
                groupBy(Arrays.asList(attribute(left, code), attribute(right, code))), having(gt(count(), one())));

        Query clone = new CloneExpressionVisitor().visit(query);

        // Casts are needed because from() and disableSeparators() return plain RowSource. The
        // first list element is the wrapper around the join.
        List<RowSource> sources = ((com._1c.dmf.model.rowsources.MultiRowSource) clone.getFrom()).getRowSources();
        JoinRowSource join = (JoinRowSource) ((com._1c.dmf.model.rowsources.DisableSeparators) sources.get(0))
                .getRowSource();
        AttributeExpression codeColumn = (AttributeExpression) clone.getColumns().get(0).getExpression();
        // The left copy differs from both the original and the right copy. The code column's
        // reference is the very same object as the join's left side, so each source was cloned
        // only once.
        assertNotSame(left, join.getLeft());
        assertNotSame(join.getLeft(), join.getRight());
        assertSame(join.getLeft(), codeColumn.getEntityReference());
        // Attributes and entities are shared with the original model, not copied.
        assertSame(code, codeColumn.getAttribute());
        assertSame(goods, ((FromEntityReference) join.getRight()).getEntity());
        assertEquals(Arrays.asList("code", "same", "n"),
                RowSources.fromQuery(clone).getColumns());
        // count and having hold no row source, so structural equality makes them equal to the
        // originals.
        assertEquals(query.getColumns().get(2).getExpression(), clone.getColumns().get(2).getExpression());
        assertEquals(query.getHaving(), clone.getHaving());
        assertEquals(2, clone.getGroupBy().size());
        assertTrue(sources.get(1) instanceof com._1c.dmf.model.rowsources.NamedRowSourceDefinition);
        assertTrue(sources.get(2) instanceof com._1c.dmf.model.rowsources.NamedRowSourceReference);
        // The reference's code type, string(3,false), comes from the fixed cell "A-1", which is 3
        // characters long. It was captured when the reference was made from codes.
        assertEquals(typeList(string(3, false)), ((NamedRowSource) sources.get(2)).getColumnTypes("code"));
    }

    @Test
    void cloneKeepsTheKindOfEveryNode() {
        Expression date = dateTimeValue(LocalDateTime.of(2017, 5, 9, 10, 30));
        Expression text = stringValue("12.5");
        DataTypeList numberOrText = typeList(numeric(5, 1), string(4, false));
        // One node of each factory, with some nested inside others, so that cloning covers a wide
        // range of node kinds.
        List<Expression> expressions = Arrays.asList(
                adjustNumeric(5, 1, true, tryParseNumeric(text, 1)), adjustString(3, true, text),
                padStart(substring(0, 2, text), 4, '0'), concat(text, boolToString(boolValue(true))),
                cast(numericValue(3), numberOrText), extendToTypes(numericValue(3), numberOrText),
                reduceToTypes(extendToTypes(text, numberOrText), ImmutableSet.of(DataTypeKind.STRING)),
                coalesce(tryParseBool(text), numericToBool(integerValue(1))),
                if_(or(not(isNull(text)), hasTypeKind(text, DataTypeKind.STRING)), then(zero()), else_(one())),
                plus(multiply(one(), zero()), subtract(one(), modulo(one(), zero()))),
                beginOfQuarter(date), beginOfMonth(date), beginOfYear(date), beginOfDay(date), time(date),
                dateTimePart(ChronoField.DAY_OF_MONTH, tryParseDateTime(text)), dateTimeToString(date),
                numericToString(one()), numericToStringWithIgnoreFormatOptions(boolToNumeric(boolValue(false))),
                refIdToBinary(refValue("Goods", UUID.randomUUID())), createRefId("Goods"), createUUID(), rowVersion(),
                toBool(and(lt(zero(), one()), isFalse(boolValue(false)))), toBool(isRefTo(nullRef("Goods"),
                        ImmutableSet.of("Goods"))),
                toBool(in(binaryValue(new byte[] { 1 }), Arrays.asList(binaryValue(new byte[] { 1 })))),
                dimensionsHash(Arrays.asList(dimHashInfo(text, true), dimHashInfo(zeroDate(), false))),
                dataTypeKindValue(DataTypeKind.REF), refTypeValue("Goods"), undefinedValue(),
                nullValue(numberOrText), numericValue(new BigDecimal("1.50")));

        for (Expression expression : expressions) {
            Expression clone = new CloneExpressionVisitor().visit(expression);
            // Equality and getTypes must both match, so a clone that built a different node kind
            // with equal fields would still be caught by a type change.
            assertEquals(expression, clone);
            assertEquals(expression.getTypes(), clone.getTypes());
        }
        // The function node holds a lambda and is checked on its own. Its clone must still equal
        // it.
        Expression function = function(DataType.bool(), false, args -> true, text, one());
        assertEquals(function, new CloneExpressionVisitor().visit(function));
    }

    @Test
    void anUnknownNodeIsRefused() {
        // An Expression kind that implements only getTypes and isNullable, with no case in the
        // visitor.
        Expression unknown = new Expression() {
            @Override
            public DataTypeList getTypes() {
                return typeList(DataType.bool());
            }

            @Override
            public boolean isNullable() {
                return false;
            }
        };

        // The unknown node is nested inside plus, so the refusal is raised while visiting an
        // operand. The message names both the visitor class and the node class.
        UnsupportedEvaluableException refused = assertThrows(UnsupportedEvaluableException.class,
                () -> new CloneExpressionVisitor().visit(plus(one(), unknown)));
        assertTrue(refused.getMessage().startsWith("Visitor class " + CloneExpressionVisitor.class.getName()
                + " is not supported class " + unknown.getClass().getName()), refused.getMessage());
    }
}
