/*
 * Turns a LogRecord into one tech-log text line. It builds an event through the factory and writes
 * the time, duration, name and level. It then appends each event property whose condition accepts
 * the event, quoting values that hold separator characters, and ends the line with CRLF. Condition
 * lookup ignores case, and the "All" entry is the fallback for properties without their own
 * condition.
 */
package com._1c.dmf.v8.logging;

import com._1c.dmf.v8.logging.techlogevent.ITechLogEvent;
import com._1c.dmf.v8.logging.techlogevent.ITechLogEventFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoField;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Реализация конкатенации данных из сообщения {@link LogRecord}.
 */
public class TechLogFormatter extends Formatter
{
	/**
	 * Имя свойства, задающего условие для всех свойств события
	 */
	private static final String TECH_EVENT_ALL = "All";

	/**
	 * Создает экземпляр класса
	 *
	 * @param eventFactory         фабрика события {@link ITechLogEvent}
	 * @param propertiesConditions набор условий на свойства события
	 */
	public TechLogFormatter(ITechLogEventFactory eventFactory,
		Map<String, Predicate<ITechLogEvent>> propertiesConditions)
	{
		this.eventFactory = Preconditions.checkNotNull(eventFactory, "eventFactory must not be null"); //NON-NLS
		Preconditions.checkNotNull(propertiesConditions, "propertiesConditions must not be null"); //NON-NLS
		ImmutableMap.Builder<String, Predicate<ITechLogEvent>> builder = ImmutableMap.builder();
		// Keys are lowercased so lookups ignore case; two names differing only in case make
		// ImmutableMap build() throw on the duplicate key.
		propertiesConditions.forEach((name, condition) -> builder.put(name.toLowerCase(), condition));
		this.propertiesConditions = builder.build();
		// Null when no "All" entry exists; properties without their own condition are then left
		// out.
		allCondition = this.propertiesConditions.get(TECH_EVENT_ALL.toLowerCase());
	}

	@Override
	public String format(LogRecord record)
	{
		ITechLogEvent techLogEvent = eventFactory.createEventForLogRecord(record);

		StringBuilder sb = new StringBuilder();
		// Only minutes, seconds and microseconds are written, e.g. 10:05:07.123 gives
		// "05:07.123000", because time comes in milliseconds.
		sb.append(timeToStr(techLogEvent.getTime()));
		sb.append("-").append(techLogEvent.getDuration());
		sb.append(",").append(techLogEvent.getName());
		sb.append(",").append(techLogEvent.getLevel());

		for (String property : techLogEvent.getProperties())
		{
			// A property is written only if its own condition, or else the "All" condition,
			// accepts the whole event.
			if (testEventProperty(property, techLogEvent))
			{
				addProperty(sb, property, techLogEvent.getPropertyValue(property));
			}
		}
		sb.append("\r\n");
		return sb.toString();
	}

	private boolean testEventProperty(String propertyName, ITechLogEvent event)
	{
		Predicate<ITechLogEvent> condition = this.propertiesConditions.getOrDefault(propertyName.toLowerCase(),
			this.allCondition);
		return condition != null && condition.test(event);
	}

	private String timeToStr(long time)
	{
		LocalDateTime ldt = LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneOffset.systemDefault());
		return String.format("%02d:%02d.%06d", ldt.getMinute(), ldt.getSecond(), ldt.get(ChronoField.MICRO_OF_SECOND)); //NON-NLS
	}

	private StringBuilder addProperty(StringBuilder sb, String propertyName, String value)
	{
		sb.append(",");
		sb.append(propertyName);
		sb.append("=");
		return putString(sb, value);
	}

	/**
	 * A value is quoted when it holds a newline, comma, apostrophe, double quote or '='.
	 */
	private StringBuilder putString(StringBuilder sb, String str)
	{
		int eolnCnt = 0; // \n
		int commCnt = 0; // ,
		int aposCnt = 0; // '
		int quotCnt = 0; //"
		int equiCnt = 0; //=
		for (int i = 0; i < str.length(); i++)
		{
			switch (str.charAt(i))
			{
			case '"':
				quotCnt++;
				break;
			case '\'':
				aposCnt++;
				break;
			case ',':
				commCnt++;
				break;
			case '=':
				equiCnt++;
				break;
			case '\n':
				eolnCnt++;
				break;
			}
		}
		if (eolnCnt > 0 || commCnt > 0 || aposCnt > 0 || quotCnt > 0 || equiCnt > 0)
		{
			// Picks the quote that needs fewer doublings. For example, it's has one apostrophe and
			// no quotes, so it becomes "it's". a,b has neither, so it becomes 'a,b'.
			if (aposCnt > quotCnt)
			{
				sb.append("\"");
				sb.append(str.replace("\"", "\"\""));
				sb.append("\"");
			}
			else
			{
				sb.append("'");
				sb.append(str.replace("'", "''"));
				sb.append("'");
			}
		}
		else
		{
			sb.append(str);
		}
		return sb;
	}

	private final ITechLogEventFactory eventFactory;
	private final Predicate<ITechLogEvent> allCondition;
	private final ImmutableMap<String, Predicate<ITechLogEvent>> propertiesConditions;
}
