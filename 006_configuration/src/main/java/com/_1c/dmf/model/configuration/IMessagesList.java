/*
 * Declares this package's localizable error messages.
 */
package com._1c.dmf.model.configuration;

import com._1c.dmf.model.entities.Entity;
import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList {

	/**
	 * LocalizableFactory supplies the implementation, and each method's default string has {0} and
	 * {1} slots that take the method's arguments in order.
	 */
	public static IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString("Entity with name \"{0}\" does not present in configuration model")
	String entity_does_not_present_in_configuration_model(String entityName);

	@DefaultString("Attribute with name \"{0}\" does not present in entity \"{1}\"")
	String attribute_does_not_present_in_entity(String attributeName, Entity entity);

	@DefaultString("Parameter \"{0}\" has no value")
	String parameter_has_no_value(String parameterName);

}
