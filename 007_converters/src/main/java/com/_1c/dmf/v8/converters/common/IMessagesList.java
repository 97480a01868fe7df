/*
 * Declares this package's localizable error messages. The shared Messages instance from
 * LocalizableFactory returns each text, with DefaultString as the default and the placeholders
 * {0}, {1} and {2} filled from the method's arguments in order.
 */
package com._1c.dmf.v8.converters.common;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

import java.util.UUID;

/**
 * The list of the package's messages.
 */
@Localizable
interface IMessagesList
{
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString("Value storage byte array at index {0} must be {1} but it is {2}")
	String invalid_value_storage_byte_array(int index, byte expectedByte, byte actualByte);

	@DefaultString("Expected char \"#\"")
	String expected_hash_char();

	@DefaultString("Expected uuid \"{0}\"")
	String expected_uuid(UUID actualUuid);
}
