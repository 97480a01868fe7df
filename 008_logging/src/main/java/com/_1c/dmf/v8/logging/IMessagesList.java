/*
 * Declares the localizable error texts that the logging handlers report. Each method returns its
 * text with any argument put into {0}.
 */
package com._1c.dmf.v8.logging;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

import java.io.File;

@Localizable
interface IMessagesList
{
	/**
	 * The single shared instance, built by LocalizableFactory; callers use
	 * IMessagesList.Messages.name().
	 */
	public static final IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString("TechLog directory does not exist.")
	String techlog_directory_does_not_exist();

	@DefaultString("Log message filter failure")
	String log_message_filter_failure();

	@DefaultString("{0} encoding is not supported. TechLog support only UTF-8.")
	String encoding_is_not_supported(String encoding);

	@DefaultString("Cannot define JVM pid")
	String cannot_define_jvm_pid();

	@DefaultString("Cannot create directory {0}")
	String cannot_create_directory(File directory);
}
