/*
 * Localizable error texts for the relation checks in ChangesModel; each {0} in a default string is
 * replaced by the entity passed in.
 */
package com._1c.dmf.model.changes;

import com._1c.dmf.model.entities.Entity;
import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList
{
	@DefaultString("Entity \"{0}\" does not belong to this model")
	String entity_does_not_belong_to_this_model(Entity entity);
	@DefaultString("Entity \"{0}\" must be present in only one relation")
	String entity_must_be_present_in_only_one_relation(Entity entity);

	/**
	 * Shared instance that LocalizableFactory builds from this interface.
	 */
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);
}
