/*
 * Checks how an EntitiesModel is built. Each nested entity is linked to the parent of that name
 * with the same locality id, in whatever order entities are added. Builder errors surface as
 * ModelException with the shown messages, except a bad index, which throws
 * IllegalArgumentException. Also checks how CompatibilityMode constants are ordered and looked up
 * by integer value.
 */
package com._1c.dmf.model.entities;

import static com._1c.dmf.model.entities.Attribute.AttributeBuilder.attribute;
import static com._1c.dmf.model.entities.DataType.refSelf;
import static com._1c.dmf.model.entities.DataTypeList.typeList;
import static com._1c.dmf.model.entities.Entity.EntityBuilder.entity;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.dmf.model.ModelException;
import com._1c.dmf.model.entities.EntitiesModel.EntitiesModelBuilder;
import com._1c.dmf.model.entities.Entity.EntityBuilder;
import com.google.common.collect.ImmutableList;

import org.junit.jupiter.api.Test;

class EntitiesModelTest {

	/**
	 * Each test entity gets one refSelf "id" attribute, because the builder rejects a second REF
	 * SELF attribute, as the twoRefSelf case shows.
	 */
	private static EntityBuilder catalog(String name) {
		return entity(name).add(attribute("id", typeList(refSelf(name)), false));
	}

	@Test
	void parentIsFoundByNameInTheChildsLocalityWhateverTheOrder() {
		// Children are added before their parents, and each name is used both without a locality
		// id and with id 7. Looking up a parent by name alone would therefore be ambiguous.
		EntitiesModel model = EntitiesModelBuilder.entitiesModel(CompatibilityMode.VERSION_8_3_10)
				.add(catalog("Goods.Prices").setParent("Goods").setLocalityId(7))
				.add(catalog("Goods.Prices").setParent("Goods"))
				.add(catalog("Goods"))
				.add(catalog("Goods").setLocalityId(7))
				.build();

		// The test relies on the model iterating in the order entities were added, so indexes 0 to
		// 3 name them in that order.
		ImmutableList<Entity> entities = ImmutableList.copyOf(model);
		Entity localPrices = entities.get(0);
		Entity prices = entities.get(1);
		Entity goods = entities.get(2);
		Entity localGoods = entities.get(3);
		assertSame(goods, prices.getParent());
		assertSame(localGoods, localPrices.getParent());
		assertEquals(ImmutableList.of(prices), goods.getNestedEntities());
		assertEquals(ImmutableList.of(localPrices), model.getNestedEntities(localGoods));
		// getEntitiesByName returns both "Goods" entities, but getEntitiesByNameInLocalSchemas
		// returns only the one with locality id 7.
		assertEquals(2, model.getEntitiesByName("Goods").size());
		assertEquals(ImmutableList.of(localGoods), ImmutableList.copyOf(model.getEntitiesByNameInLocalSchemas("Goods")));
		// Every built entity points back to the model that built it.
		assertTrue(model.stream().allMatch(entity -> entity.getModel() == model));
	}

	@Test
	void builderErrorsGiveModelException() {
		// A parent name that matches no entity fails at build().
		ModelException noParent = assertThrows(ModelException.class, () -> EntitiesModelBuilder
				.entitiesModel(CompatibilityMode.VERSION_8_3_10).add(catalog("Goods.Prices").setParent("Goods")).build());
		assertEquals("Parent of entity \"Goods.Prices\" must be defined", noParent.getMessage());
		// A parent in another locality is not this child's parent.
		assertThrows(ModelException.class, () -> EntitiesModelBuilder.entitiesModel(CompatibilityMode.VERSION_8_3_10)
				.add(catalog("Goods")).add(catalog("Goods.Prices").setParent("Goods").setLocalityId(7)).build());
		// Two entities that name each other as parent also fail at build().
		assertThrows(ModelException.class, () -> EntitiesModelBuilder.entitiesModel(CompatibilityMode.VERSION_8_3_10)
				.add(catalog("A").setParent("B")).add(catalog("B").setParent("A")).build());
		ModelException twoRefSelf = assertThrows(ModelException.class, () -> EntitiesModelBuilder
				.entitiesModel(CompatibilityMode.VERSION_8_3_10)
				.add(catalog("Goods").add(attribute("copy", typeList(refSelf("Goods")), false))).build());
		assertEquals("Entity \"Goods\" must contain only one attribute of REF SELF type", twoRefSelf.getMessage());
		// An index over "code", an attribute the entity lacks, is refused with
		// IllegalArgumentException rather than ModelException.
		assertThrows(IllegalArgumentException.class, () -> EntitiesModelBuilder
				.entitiesModel(CompatibilityMode.VERSION_8_3_10)
				.add(catalog("Goods").add(Index.IndexBuilder.index("byCode", "code"))).build());
	}

	@Test
	void compatibilityModeIsTheArgumentsVersionOrNewer() {
		// checkCompatibility is true when the receiver's version equals or is newer than the
		// argument's. NOT_USED_OLD throws IllegalStateException instead of answering.
		assertTrue(CompatibilityMode.VERSION_8_3_10.checkCompatibility(CompatibilityMode.VERSION_8_3_2));
		assertTrue(CompatibilityMode.VERSION_8_3_10.checkCompatibility(CompatibilityMode.VERSION_8_3_10));
		assertFalse(CompatibilityMode.VERSION_8_3_2.checkCompatibility(CompatibilityMode.VERSION_8_3_10));
		IllegalStateException notUsed = assertThrows(IllegalStateException.class,
				() -> CompatibilityMode.NOT_USED_OLD.checkCompatibility(CompatibilityMode.VERSION_8_3_10));
		assertEquals("Compatibility mode NOT_USED_OLD must not be used", notUsed.getMessage());
		// fromValue maps 80216 to VERSION_8_2_16 and throws ModelException for a value that
		// matches no constant.
		assertEquals(CompatibilityMode.VERSION_8_2_16, CompatibilityMode.fromValue(80216));
		ModelException unknown = assertThrows(ModelException.class, () -> CompatibilityMode.fromValue(80399));
		assertEquals("Unknown compatibility mode value 80399", unknown.getMessage());
	}
}
