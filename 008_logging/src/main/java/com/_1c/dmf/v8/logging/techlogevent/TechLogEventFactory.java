/*
 * Creates one wrapper per log record, each tagged with the component name fixed at construction.
 */
package com._1c.dmf.v8.logging.techlogevent;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.logging.LogRecord;

public class TechLogEventFactory implements ITechLogEventFactory
{
	private final String componentName;

	public TechLogEventFactory(String componentName)
	{
		// Rejects both null and empty names, while the wrapper itself rejects only null.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(componentName),
				"componentName must not be null or empty");

		this.componentName = componentName;
	}

	@Override
	public ITechLogEvent createEventForLogRecord(LogRecord logRecord)
	{
		// Builds a new wrapper on each call; a null record fails the wrapper's null check.
		return new LogRecordTechLogEventWrapper(componentName, logRecord);
	}
}
