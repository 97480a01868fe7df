/*
 * Localized message templates for the entities model. LocalizableFactory builds the
 * implementation, and each method fills its DefaultString with its own arguments.
 */
package com._1c.dmf.model.entities;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

import java.util.UUID;

/**
 * Message templates of the entities model; {0} and {1} take the arguments in declaration order.
 */
@Localizable
interface IMessagesList {

	/**
	 * The single shared instance: callers reach the templates through Messages and do not
	 * implement the interface.
	 */
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	/**
	 * The {0,number,#} pattern prints the integer with no grouping, so unknown_value(1234) gives
	 * "...value 1234" and not "1,234".
	 */
	@DefaultString("Unknown compatibility mode value {0,number,#}")
	String unknown_value(int value);

	@DefaultString("Entity \"{0}\" has no separator with id {1}")
	String entity_has_no_separator_with_id(String entityName, UUID separatorId);

	@DefaultString("Entity \"{0}\" must contain only one attribute of REF SELF type")
	String entity_must_contain_only_one_ref_self_attribute(String entityName);

	@DefaultString("Entity \"{0}\" has ext zone separator values, so it must have a locality id")
	String entity_must_have_locality_id(String entityName);

	/**
	 * The parent is passed as an Entity, so {0} shows whatever the formatter makes of that object.
	 */
	@DefaultString("Entity \"{0}\" is not the parent of entity \"{1}\"")
	String invalid_parent(Entity parent, String entityName);

	@DefaultString("Parent of entity \"{0}\" must be defined")
	String parent_must_be_defined(String entityName);
}
