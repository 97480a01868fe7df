/*
 * Builds an entities model through ConfigurationModelBuilder and attaches parameters to entities
 * and attributes by name and locality id. The first test checks the resolved model: parent links,
 * nested entities, separators, the self reference, the locality id and external-zone values, and
 * the parameters per entity and attribute. The second test checks the ModelException messages for
 * an unknown entity or attribute, and for reading a parameter that has no value.
 */
package com._1c.dmf.model.configuration;

import static com._1c.dmf.model.configuration.Parameter.ParameterBuilder.parameter;
import static com._1c.dmf.model.entities.Attribute.AttributeBuilder.attribute;
import static com._1c.dmf.model.entities.DataType.numeric;
import static com._1c.dmf.model.entities.DataType.refSelf;
import static com._1c.dmf.model.entities.DataType.string;
import static com._1c.dmf.model.entities.DataTypeList.typeList;
import static com._1c.dmf.model.entities.Entity.EntityBuilder.entity;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.dmf.model.ModelException;
import com._1c.dmf.model.configuration.ConfigurationModel.ConfigurationModelBuilder;
import com._1c.dmf.model.entities.Attribute;
import com._1c.dmf.model.entities.CompatibilityMode;
import com._1c.dmf.model.entities.EntitiesModel;
import com._1c.dmf.model.entities.EntitiesModel.EntitiesModelBuilder;
import com._1c.dmf.model.entities.Entity;
import com._1c.dmf.model.entities.Index.IndexBuilder;
import com._1c.dmf.model.entities.SeparatorInfo.SeparatorInfoBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class ConfigurationModelTest {

	private static final UUID AREA = new UUID(0, 7);

	/**
	 * Goods.Prices names its parent before Goods is added, yet prices.getParent() is Goods after
	 * building, so parents are resolved by name. The two Goods entities differ by locality id 3
	 * and by the value "12" for the AREA separator.
	 */
	private static EntitiesModelBuilder entities() {
		return EntitiesModelBuilder.entitiesModel(CompatibilityMode.VERSION_8_3_10)
				.add(entity("Goods.Prices").setParent("Goods")
						.add(attribute("price", typeList(numeric(15, 2)), true)))
				.add(entity("Goods")
						.add(attribute("id", typeList(refSelf("Goods")), false))
						.add(attribute("name", typeList(string(25, true)), false))
						.add(attribute("area", typeList(numeric(7)), false))
						.add(IndexBuilder.index("byName", "name", "id"))
						.add(SeparatorInfoBuilder.separator(AREA, "area", true)))
				.add(entity("Goods").setLocalityId(3).addExtZoneSeparatorValue(AREA, "12")
						.add(attribute("id", typeList(refSelf("Goods")), false)));
	}

	@Test
	void configurationModelGivesEachEntityAndAttributeItsParameters() {
		// A null locality selects the Goods without a locality id and 3L selects the local one;
		// the four-argument add targets an attribute of the named entity.
		ConfigurationModel configuration = ConfigurationModelBuilder.configurationModel(entities())
				.add("Goods", null, parameter("CATALOG"))
				.add("Goods", 3L, parameter("CODE_LENGTH").setValue(9))
				.add("Goods.Prices", null, "price", parameter("MARKER").setValue("price"))
				.build();

		EntitiesModel model = configuration.getEntitiesModel();
		// The copy keeps the model's iteration order, which the indexes below take to be the order
		// in which entities were added.
		ImmutableList<Entity> entities = ImmutableList.copyOf(model);
		Entity prices = entities.get(0);
		Entity goods = entities.get(1);
		Entity localGoods = entities.get(2);
		assertEquals(CompatibilityMode.VERSION_8_3_10, model.getCompatibilityMode());
		assertSame(goods, prices.getParent());
		assertEquals(ImmutableList.of(prices), model.getNestedEntities(goods));
		assertSame(goods.getAttributeByName("area"), goods.getSeparator(AREA).getAttribute());
		// The separator was built with true as its last argument, and it is the one returned as
		// independent.
		assertEquals(ImmutableList.of(goods.getSeparator(AREA)), goods.getIndependentSeparators());
		assertSame(goods.getAttributeByName("id"), goods.getRefSelf());
		assertEquals(Long.valueOf(3), localGoods.getLocalityId());
		assertEquals(ImmutableMap.of(AREA, "12"), localGoods.getExtZone().getSeparatorValues());

		ParameterCollection goodsParameters = configuration.getParameters(goods);
		assertTrue(goodsParameters.has("CATALOG"));
		// CATALOG was added without setValue, so it is present but hasValue is false.
		assertFalse(goodsParameters.iterator().next().hasValue());
		// Parameters are kept per entity, so CATALOG given to the Goods without a locality does
		// not appear on the local one.
		assertFalse(configuration.getParameters(localGoods).has("CATALOG"));
		// setValue(9) boxes the literal to Integer, so the stored value equals Integer 9, not a
		// Long.
		assertEquals(Integer.valueOf(9), configuration.getParameters(localGoods).getValue("CODE_LENGTH"));
		Attribute price = prices.getAttributeByName("price");
		assertSame(model, price.getModel());
		assertEquals("price", configuration.getParameters(price).getValue("MARKER"));
	}

	@Test
	void unknownNamesAndMissingValuesGiveModelException() {
		// Goods.Prices exists only without a locality id, so asking for locality 3 fails.
		ModelException unknownEntity = assertThrows(ModelException.class, () -> ConfigurationModelBuilder
				.configurationModel(entities()).add("Goods.Prices", 3L, parameter("CATALOG")).build());
		assertEquals("Entity with name \"Goods.Prices\" does not present in configuration model",
				unknownEntity.getMessage());
		ModelException unknownAttribute = assertThrows(ModelException.class, () -> ConfigurationModelBuilder
				.configurationModel(entities()).add("Goods", null, "code", parameter("MARKER")).build());
		assertEquals("Attribute with name \"code\" does not present in entity \"Goods\"",
				unknownAttribute.getMessage());
		ModelException noValue = assertThrows(ModelException.class,
				() -> parameter("CATALOG").build().getValue());
		assertEquals("Parameter \"CATALOG\" has no value", noValue.getMessage());
	}
}
