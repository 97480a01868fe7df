/*
 * Adapts a java.util.logging record into a technical log event with a fixed set of named string
 * properties. The constructor chooses the property list and its lowercased lookup set once, adding
 * the exception property only when the record carries a throwable. This keeps getProperties and
 * hasProperty in line with the names getPropertyValue can answer. Property names match without
 * regard to case. Name, duration and level are constants, and the time comes from the record.
 */
package com._1c.dmf.v8.logging.techlogevent;

import com._1c.dmf.v8.logging.ScomOneLevel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.logging.LogRecord;

public class LogRecordTechLogEventWrapper implements ITechLogEvent
{

	private static final String TECH_EVENT_SYSTEM = "SYSTEM";

	private static final String SCOM_LOGGER_LEVEL_PROP = "level";
	private static final String SCOM_LOGGER_COMPONENT_PROP = "component";
	private static final String SCOM_LOGGER_CLASS_PROP = "class";
	private static final String SCOM_LOGGER_LINE_PROP = "line";
	private static final String SCOM_LOGGER_FILE_PROP = "file";
	private static final String SCOM_LOGGER_THREAD_ID_PROP = "threadId";
	private static final String MESSAGE_PROP = "message";
	private static final String EXCEPTION_PROP = "exception";

	/**
	 * The order of this list is the order that getProperties reports.
	 */
	private static final ImmutableList<String> PROPERTIES = ImmutableList.of(SCOM_LOGGER_LEVEL_PROP,
			SCOM_LOGGER_COMPONENT_PROP, SCOM_LOGGER_CLASS_PROP, SCOM_LOGGER_LINE_PROP, SCOM_LOGGER_FILE_PROP,
			SCOM_LOGGER_THREAD_ID_PROP, MESSAGE_PROP);

	/**
	 * Lowercased copy so hasProperty can match any case; threadId is stored here as threadid.
	 */
	private static final ImmutableSet<String> PROPERTY_SET = ImmutableSet.copyOf(
			PROPERTIES.stream().map(String::toLowerCase).iterator());

	/**
	 * Used only for records with a throwable; exception comes last.
	 */
	private static final ImmutableList<String> PROPERTIES_WITH_EXCEPTION = ImmutableList.<String> builder()
			.addAll(PROPERTIES).add(EXCEPTION_PROP).build();
	private static final ImmutableSet<String> PROPERTY_WITH_EXCEPTION_SET = ImmutableSet.copyOf(
			PROPERTIES_WITH_EXCEPTION.stream().map(String::toLowerCase).iterator());

	private final String componentName;
	private final LogRecord logRecord;
	private final ImmutableList<String> properties;
	private final ImmutableSet<String> propertySet;

	public LogRecordTechLogEventWrapper(String componentName, LogRecord logRecord)
	{
		Preconditions.checkNotNull(componentName, "componentName must not be null");
		Preconditions.checkNotNull(logRecord, "logRecord must not be null");

		this.componentName = componentName;
		this.logRecord = logRecord;

		// The choice is made once, so the listed names match what getPropertyValue answers for
		// this record.
		if (logRecord.getThrown() == null)
		{
			this.properties = PROPERTIES;
			this.propertySet = PROPERTY_SET;
		}
		else
		{
			this.properties = PROPERTIES_WITH_EXCEPTION;
			this.propertySet = PROPERTY_WITH_EXCEPTION_SET;
		}
	}

	@Override
	public long getTime()
	{
		return logRecord.getMillis();
	}

	@Override
	public String getName()
	{
		return TECH_EVENT_SYSTEM;
	}

	@Override
	public int getDuration()
	{
		return 0;
	}

	@Override
	public int getLevel()
	{
		return 0;
	}

	@Override
	public boolean hasProperty(String prop)
	{
		// Lowercases the query, so "ThreadId" and "THREADID" both find "threadid"; a null name
		// throws NullPointerException.
		return propertySet.contains(prop.toLowerCase());
	}

	@Override
	public String getPropertyValue(String prop)
	{
		// Names are tested in this order with equalsIgnoreCase; an unknown name, or exception on a
		// record without a throwable, falls through to the localized text.
		if (prop.equalsIgnoreCase(SCOM_LOGGER_LEVEL_PROP))
		{
			// Maps the record's java.util.logging level through ScomOneLevel and returns its
			// string form.
			return ScomOneLevel.fromJulLevel(logRecord.getLevel()).toString();
		}
		else if (prop.equalsIgnoreCase(SCOM_LOGGER_COMPONENT_PROP))
		{
			return componentName;
		}
		else if (prop.equalsIgnoreCase(SCOM_LOGGER_CLASS_PROP))
		{
			return logRecord.getLoggerName();
		}
		else if (prop.equalsIgnoreCase(SCOM_LOGGER_LINE_PROP))
		{
			// Line and file are listed but not read from the record, so both are always empty.
			return "";
		}
		else if (prop.equalsIgnoreCase(SCOM_LOGGER_FILE_PROP))
		{
			return "";
		}
		else if (prop.equalsIgnoreCase(SCOM_LOGGER_THREAD_ID_PROP))
		{
			// The record's int thread id as decimal text, e.g. 42 becomes "42".
			return String.valueOf(logRecord.getThreadID());
		}
		else if (prop.equalsIgnoreCase(MESSAGE_PROP))
		{
			// The raw stored message, without parameter substitution or localization.
			return logRecord.getMessage();
		}
		else if (prop.equalsIgnoreCase(EXCEPTION_PROP) && logRecord.getThrown() != null)
		{
			return thrownToStr(logRecord.getThrown());
		}

		// An unknown name gives a message text instead of null, e.g. "Undefined property foo" with
		// the default string.
		return IMessagesList.Messages.undefined_property(prop);
	}

	@Override
	public List<String> getProperties()
	{
		// The shared immutable list chosen in the constructor.
		return properties;
	}

	/**
	 * Renders the full stack trace, including causes, as printStackTrace writes it; closing the
	 * PrintWriter flushes it before the buffer is read.
	 */
	private String thrownToStr(Throwable thrown)
	{
		StringWriter sw = new StringWriter();
		try (PrintWriter pw = new PrintWriter(sw))
		{
			thrown.printStackTrace(pw);
		}
		return sw.toString();
	}
}
