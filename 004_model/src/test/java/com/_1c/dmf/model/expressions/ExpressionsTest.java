/*
 * Checks that expression nodes derive their result types and nullability from their operands, and
 * that a query row source exposes these per column. Fixed data takes the union of its cells' types
 * for each column. Expressions compare equal by structure, but row sources compare by identity.
 * Factories refuse bad input with IllegalArgumentException. Each test instance builds one small
 * model: Goods, with Goods.Lines nested under it.
 */
package com._1c.dmf.model.expressions;

import static com._1c.dmf.model.entities.Attribute.AttributeBuilder.attribute;
import static com._1c.dmf.model.entities.DataType.numeric;
import static com._1c.dmf.model.entities.DataType.refOne;
import static com._1c.dmf.model.entities.DataType.refSelf;
import static com._1c.dmf.model.entities.DataType.string;
import static com._1c.dmf.model.entities.DataTypeList.typeList;
import static com._1c.dmf.model.entities.Entity.EntityBuilder.entity;
import static com._1c.dmf.model.expressions.Expressions.and;
import static com._1c.dmf.model.expressions.Expressions.attribute;
import static com._1c.dmf.model.expressions.Expressions.coalesce;
import static com._1c.dmf.model.expressions.Expressions.concat;
import static com._1c.dmf.model.expressions.Expressions.count;
import static com._1c.dmf.model.expressions.Expressions.else_;
import static com._1c.dmf.model.expressions.Expressions.gt;
import static com._1c.dmf.model.expressions.Expressions.if_;
import static com._1c.dmf.model.expressions.Expressions.integerValue;
import static com._1c.dmf.model.expressions.Expressions.isNull;
import static com._1c.dmf.model.expressions.Expressions.not;
import static com._1c.dmf.model.expressions.Expressions.nullValue;
import static com._1c.dmf.model.expressions.Expressions.numericValue;
import static com._1c.dmf.model.expressions.Expressions.stringValue;
import static com._1c.dmf.model.expressions.Expressions.then;
import static com._1c.dmf.model.expressions.Expressions.zero;
import static com._1c.dmf.model.query.Queries.column;
import static com._1c.dmf.model.query.Queries.columns;
import static com._1c.dmf.model.query.Queries.select;
import static com._1c.dmf.model.query.Queries.where;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.EntitiesModel;
import com._1c.dmf.model.entities.EntitiesModel.EntitiesModelBuilder;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.query.Query;
import com._1c.dmf.model.rowsources.FixedData;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.QueryRowSource;
import com._1c.dmf.model.rowsources.RowSources;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExpressionsTest {

    /**
     * Goods has a non-null refSelf id, a nullable numeric(15,2) price and a non-null string(25)
     * name. Goods.Lines is nested under Goods so that parentRef has a parent table to point to.
     */
    private final EntitiesModel model = EntitiesModelBuilder.entitiesModel(CompatibilityMode.VERSION_8_3_10)
            .add(entity("Goods")
                    .add(attribute("id", typeList(refSelf("Goods")), false))
                    .add(attribute("price", typeList(numeric(15, 2)), true))
                    .add(attribute("name", typeList(string(25, false)), false)))
            .add(entity("Goods.Lines").setParent("Goods")
                    .add(attribute("lineNo", typeList(numeric(5)), false)))
            .build();
    /**
     * Goods is added first, so it is the first entity the model iterates.
     */
    private final Entity goods = model.iterator().next();
    private final Attribute id = goods.getAttributeByName("id");
    private final Attribute price = goods.getAttributeByName("price");
    private final Attribute name = goods.getAttributeByName("name");

    @Test
    void queryColumnsReportTheTypesAndNullabilityOfTheirExpressions() {
        FromEntityReference ref = RowSources.fromEntity(goods);
        // The four columns each exercise a different rule: a plain attribute, coalesce with a
        // fallback, concat of a constant and an attribute, and if_ with a null then-branch. The
        // where clause must not change any column type.
        Query query = select(columns(
                        column("id", attribute(ref, id)),
                        column("price", coalesce(attribute(ref, price), zero())),
                        column("label", concat(stringValue("No "), attribute(ref, name))),
                        column("cheap", if_(gt(attribute(ref, price), numericValue(new BigDecimal("9.99"))),
                                then(nullValue(typeList(string(5, false)))), else_(stringValue("cheap"))))),
                ref,
                where(and(not(isNull(attribute(ref, price))), gt(attribute(ref, price), zero()))));
        QueryRowSource rows = RowSources.fromQuery(query);

        assertEquals(Arrays.asList("id", "price", "label", "cheap"), rows.getColumns());
        assertEquals(typeList(refSelf("Goods")), rows.getColumnTypes("id"));
        // coalesce with zero keeps price's numeric(15,2) type but is no longer nullable, because
        // the fallback zero is not null.
        assertEquals(typeList(numeric(15, 2)), rows.getColumnTypes("price"));
        assertFalse(rows.isNullable("price"));
        // The concat length is the sum of the operands: "No " is 3 characters and name is 25, so 3
        // + 25 = 28.
        assertEquals(typeList(string(28, true)), rows.getColumnTypes("label"));
        // if_ takes the string(5,false) type of its then-branch, which holds "cheap" (5
        // characters). It is nullable because that branch is a null value.
        assertEquals(typeList(string(5, false)), rows.getColumnTypes("cheap"));
        assertTrue(rows.isNullable("cheap"));
        // refSelfToRefOne turns the id column's refSelf("Goods") type into refOne("Goods").
        assertEquals(typeList(refOne("Goods")), Expressions.refSelfToRefOne(Expressions.column(rows, "id")).getTypes());

        // beginOfQuarter over a constant gives a non-null dateTime.
        Expression quarter = Expressions.beginOfQuarter(Expressions.dateTimeValue(LocalDateTime.of(2017, 5, 9, 10, 0)));
        assertEquals(typeList(DataType.dateTime()), quarter.getTypes());
        assertFalse(quarter.isNullable());
        // count gives numeric(10). scalar over a one-column query keeps that type but reports the
        // result as nullable.
        assertEquals(typeList(numeric(10)), Expressions.scalar(RowSources.fromQuery(select(
                columns(column("n", count())), ref))).getTypes());
        assertTrue(Expressions.scalar(RowSources.fromQuery(select(columns(column("n", count())), ref))).isNullable());

        FromEntityReference lines = RowSources.fromEntity(model.getNestedEntities(goods).get(0));
        // parentRef of a nested entity is a refOne to the parent's table.
        assertEquals(typeList(refOne("Goods")), Expressions.parentRef(lines).getTypes());
        // extendToTypes gives zero both a numeric and a string type. reduceToType then keeps only
        // numeric(3), and the result is nullable.
        Expression numberOnly = Expressions.reduceToType(
                Expressions.extendToTypes(zero(), typeList(numeric(3), string(3, false))), DataTypeKind.NUMERIC);
        assertEquals(typeList(numeric(3)), numberOnly.getTypes());
        assertTrue(numberOnly.isNullable());
    }

    @Test
    void fixedDataColumnsTakeTheUnionOfTheirCells() {
        // In the code column, 7 and 123.5 union to numeric(4,1): 123.5 has 3 digits before the
        // point and 1 after, so 3 + 1 = 4. The title column takes string(10,false) from its null
        // cell rather than the 1-character "x", and that null cell makes it nullable.
        FixedData data = RowSources.fixedData(Arrays.asList("code", "title"), Arrays.asList(
                new ConstExpression[] { integerValue(7), nullValue(typeList(string(10, false))) },
                new ConstExpression[] { numericValue(new BigDecimal("123.5")), stringValue("x") }));

        assertEquals(typeList(numeric(4, 1)), data.getColumnTypes("code"));
        assertFalse(data.isNullable("code"));
        assertEquals(typeList(string(10, false)), data.getColumnTypes("title"));
        assertTrue(data.isNullable("title"));
        // columnsToQuery wraps each column in Expressions.column over this same source. Because
        // expressions compare by structure, the result equals a freshly built column expression.
        List<Query.QueryColumn> passOn = data.columnsToQuery();
        assertEquals(Expressions.column(data, "title"), passOn.get(1).getExpression());
        // A row with two cells for a single column is refused.
        assertThrows(IllegalArgumentException.class, () -> RowSources.fixedData(Arrays.asList("code"),
                Arrays.<ConstExpression[]>asList(new ConstExpression[] { integerValue(1), integerValue(2) })));
    }

    @Test
    void nodesAreEqualByStructureAndRowSourcesByIdentity() {
        FromEntityReference ref = RowSources.fromEntity(goods);
        LocalDateTime date = LocalDateTime.of(2017, 1, 1, 0, 0);

        // Separately built nodes with equal parts compare equal, including binary constants built
        // from two distinct arrays with the same bytes.
        assertEquals(Expressions.time(Expressions.dateTimeValue(date)), Expressions.time(Expressions.dateTimeValue(date)));
        assertEquals(Expressions.binaryValue(new byte[] { 1, 2 }), Expressions.binaryValue(new byte[] { 1, 2 }));
        assertEquals(Expressions.eq(attribute(ref, id), Expressions.nullRef("Goods")),
                Expressions.eq(attribute(ref, id), Expressions.nullRef("Goods")));
        // Two fromEntity calls over the same entity give two distinct sources, so attribute
        // expressions over them differ.
        assertNotEquals(attribute(ref, id), attribute(RowSources.fromEntity(goods), id));
        // extendToTypes and cast with the same arguments are different node kinds, so they are not
        // equal.
        assertNotEquals(Expressions.extendToTypes(zero(), typeList(numeric(3))), Expressions.cast(zero(), typeList(numeric(3))));
    }

    @Test
    void factoriesRefuseWhatTheirNodeCannotHold() {
        FromEntityReference ref = RowSources.fromEntity(goods);
        // Each refusal below is reached through a two-column query or a root entity.
        QueryRowSource twoColumns = RowSources.fromQuery(select(columns(column("a", zero()), column("b", zero())), ref));

        // column refuses a name the source lacks, and scalar refuses a query with two columns.
        assertThrows(IllegalArgumentException.class, () -> Expressions.column(twoColumns, "c"));
        assertThrows(IllegalArgumentException.class, () -> Expressions.scalar(twoColumns));
        // parentRef refuses Goods, which has no parent.
        assertThrows(IllegalArgumentException.class, () -> Expressions.parentRef(ref));
        // plus of a string and a number is built without error and only throws when getTypes is
        // called.
        assertThrows(IllegalArgumentException.class, () -> Expressions.plus(stringValue("1"), zero()).getTypes());
        // A query with two columns named "a" is refused when the row source is built.
        assertThrows(IllegalArgumentException.class,
                () -> RowSources.fromQuery(select(columns(column("a", zero()), column("a", zero())), ref)));
    }
}
