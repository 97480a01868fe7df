/*
 * Builds two models of the same shape, a parent Goods with a nested Goods.Lines, and checks
 * ChangesModel against them. The first test wires one migration per target entity and a control
 * over source rows, then reads them back. The second passes relations that hold a foreign entity
 * or repeat an entity, and checks the ModelException messages. Because model() builds a new model
 * on each call, source and target entities are distinct objects with matching names, which lets
 * the tests tell the two sides apart.
 */
package com._1c.dmf.model.changes;

import static com._1c.dmf.model.entities.Attribute.AttributeBuilder.attribute;
import static com._1c.dmf.model.entities.DataType.numeric;
import static com._1c.dmf.model.entities.DataType.refSelf;
import static com._1c.dmf.model.entities.DataTypeList.typeList;
import static com._1c.dmf.model.entities.Entity.EntityBuilder.entity;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.dmf.model.ControlStaticInfo;
import com._1c.dmf.model.ModelException;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.EntitiesModel;
import com._1c.dmf.model.entities.EntitiesModel.EntitiesModelBuilder;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.expressions.Expressions;
import com._1c.dmf.model.query.Queries;
import com._1c.dmf.model.rowsources.FromEntityReference;
import com._1c.dmf.model.rowsources.RowSources;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ChangesModelTest {

	/**
	 * Goods is added before Goods.Lines, and the tests take iterator().next() as Goods.
	 */
	private static EntitiesModel model() {
		return EntitiesModelBuilder.entitiesModel(CompatibilityMode.VERSION_8_3_10)
				.add(entity("Goods").add(attribute("id", typeList(refSelf("Goods")), false))
						.add(attribute("price", typeList(numeric(15, 2)), true)))
				.add(entity("Goods.Lines").setParent("Goods").add(attribute("lineNo", typeList(numeric(5)), false)))
				.build();
	}

	@Test
	void changesModelHoldsMigrationsAndControlsOfTwoModels() {
		EntitiesModel source = model();
		EntitiesModel target = model();
		Entity oldGoods = source.iterator().next();
		Entity newGoods = target.iterator().next();
		Entity newLines = target.getNestedEntities(newGoods).get(0);
		FromEntityReference old = RowSources.fromEntity(oldGoods);
		// Target Goods takes source Goods rows whose price is not null, has no parent reference,
		// and maps its price attribute to the zero expression.
		Migration goods = Migration.migration(newGoods, old, Expressions.not(Expressions.isNull(
						Expressions.attribute(old, oldGoods.getAttributeByName("price")))), null,
				ImmutableMap.of(newGoods.getAttributeByName("price"), Expressions.zero()));
		FromEntityReference oldLines = RowSources.fromEntity(source.getNestedEntities(oldGoods).get(0));
		// Goods.Lines is nested, so its migration carries a parent reference built from the old
		// lines row source; the final assertion shows that null in this place is rejected with
		// IllegalArgumentException.
		Migration lines = Migration.migration(newLines, oldLines, null, Expressions.parentRef(oldLines),
				Collections.emptyMap());
		Control control = Control.control(true, ControlStaticInfo.staticInfo("NEGATIVE_PRICE", "Catalog.Goods",
				new UUID(1, 2)), Queries.select(Queries.columns(Queries.column("id",
				Expressions.attribute(old, oldGoods.getRefSelf()))), old));

		// Migrations and controls come first, then the relations of the source model, then those
		// of the target model; each relation may only hold entities of its own model.
		ChangesModel changes = ChangesModel.changesModel(source, target, ImmutableSet.of(goods, lines),
				ImmutableSet.of(control), ImmutableSet.of(ImmutableSet.of(oldGoods)),
				ImmutableSet.of(ImmutableSet.of(newGoods, newLines)));

		assertEquals(ImmutableSet.of(goods), changes.getMigrationsForEntity(newGoods));
		// Migrations are keyed by target entity, so the source Goods has none, though its name and
		// shape match.
		assertTrue(changes.getMigrationsForEntity(oldGoods).isEmpty());
		assertEquals(Expressions.zero(), goods.getAttributeExpression(newGoods.getAttributeByName("price")));
		assertEquals(ImmutableSet.of(control), changes.getControls());
		assertThrows(IllegalArgumentException.class, () -> Migration.migration(newLines, oldLines, null, null,
				Collections.emptyMap()));
	}

	@Test
	void relationsMustHoldEntitiesOfTheirOwnModelOnce() {
		EntitiesModel source = model();
		EntitiesModel target = model();
		Entity oldGoods = source.iterator().next();
		Entity newGoods = target.iterator().next();

		ModelException foreign = assertThrows(ModelException.class, () -> ChangesModel.changesModel(source, target,
				ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(ImmutableSet.of(newGoods)), ImmutableSet.of()));
		assertEquals("Entity \"Goods\" does not belong to this model", foreign.getMessage());
		ModelException twice = assertThrows(ModelException.class, () -> ChangesModel.changesModel(source, target,
				ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(ImmutableSet.of(oldGoods),
						ImmutableSet.of(oldGoods, source.getNestedEntities(oldGoods).get(0))), ImmutableSet.of()));
		assertEquals("Entity \"Goods\" must be present in only one relation", twice.getMessage());
	}
}
