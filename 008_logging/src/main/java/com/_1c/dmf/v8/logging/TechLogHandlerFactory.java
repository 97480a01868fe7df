/*
 * Builds one file handler for each configured log, writing to the log's location. It attaches a
 * filter compiled from the log's event conditions and a formatter compiled from its property list.
 * Conditions within an event are ANDed and events are ORed. Name, Duration and Durationus get
 * special handling, and any other property must be present on the event to match. One event
 * factory, bound to the component name, serves every filter and formatter made here.
 */
package com._1c.dmf.v8.logging;

import com._1c.dmf.common.UnexpectedEnumValueException;
import com._1c.dmf.v8.logging.techlogconfig.Condition;
import com._1c.dmf.v8.logging.techlogconfig.ConditionType;
import com._1c.dmf.v8.logging.techlogconfig.Event;
import com._1c.dmf.v8.logging.techlogconfig.Log;
import com._1c.dmf.v8.logging.techlogconfig.Property;
import com._1c.dmf.v8.logging.techlogevent.ITechLogEvent;
import com._1c.dmf.v8.logging.techlogevent.ITechLogEventFactory;
import com._1c.dmf.v8.logging.techlogevent.TechLogEventFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;

/**
 * Класс-фабрика создания {@link Handler} по конфигурационному файлу.
 */
public class TechLogHandlerFactory
{
	/**
	 * Имя свойства события в конфигурационном файле "logcfg.xml"
	 */
	private static final String TECH_EVENT_NAME = "Name";

	/**
	 * Имя свойства события в конфигурационном файле "logcfg.xml"
	 */
	private static final String TECH_EVENT_DURATION = "Duration";

	/**
	 * Имя свойства события в конфигурационном файле "logcfg.xml"
	 */
	private static final String TECH_EVENT_DURATION_US = "Durationus";

	/**
	 * Имя события в конфигурационном файле "logcfg.xml"
	 */
	private static final String TECH_EVENT_EXCPCNTX = "EXCPCNTX";

	/**
	 * Создает экземпляр класса
	 *
	 * @param componentName имя компонента системы протоколирования работы "Менеджер 1С"
	 */
	public TechLogHandlerFactory(String componentName)
	{
		this.eventFactory = new TechLogEventFactory(componentName);
	}

	/**
	 * Создает экземпляр обработчика {@link Handler} по конфигурационному файлу.
	 *
	 * @param log конфигурация
	 * @return новый обработчик {@link Handler}
	 */
	public Handler createTechLogHandler(Log log)
	{
		Preconditions.checkNotNull(log, "log must not be null"); //NON-NLS
		// A location that is not an existing directory gives a handler that reports an error and
		// writes nothing.
		Handler handler = new TechLogFileHandler(new File(log.getLocation()));
		handler.setFilter(createTechLogFilter(log));
		handler.setFormatter(createTechLogFormatter(log));
		return handler;
	}

	private Filter createTechLogFilter(Log log) //NOPMD
	{
		// A log with no events falls back to accepting only events named EXCPCNTX.
		Predicate<ITechLogEvent> techEventsPredicate = createPredicate(log.getEvents(),
			createPredicate(Condition.condition(ConditionType.EQ, TECH_EVENT_NAME, TECH_EVENT_EXCPCNTX)));

		return new TechLogFilter(techEventsPredicate, eventFactory);
	}

	private Formatter createTechLogFormatter(Log log) //NOPMD
	{
		Map<String, Predicate<ITechLogEvent>> propertiesMap = Maps.newHashMap();
		for (Property property : log.getProperties())
		{
			// Names are lowercased, and only the first property of a given name is kept.
			String name = property.getName().toLowerCase();
			if (!propertiesMap.containsKey(name))
			{
				// A property listing no events is written for every event.
				propertiesMap.put(name, createPredicate(property.getEvents(), event -> true));
			}
		}
		return new TechLogFormatter(eventFactory, propertiesMap);
	}

	private Predicate<ITechLogEvent> createPredicate(List<Event> events,
		Predicate<ITechLogEvent> defaultPredicate)
	{
		// Events are ORed; an empty list yields the given default.
		return events
			.stream()
			.map(this::createPredicate)
			.reduce(Predicate::or)
			.orElse(defaultPredicate);
	}

	private Predicate<ITechLogEvent> createPredicate(Event event)
	{
		// Conditions are ANDed; an event with no conditions matches nothing.
		return event
			.getConditions()
			.stream()
			.map(this::createPredicate)
			.reduce(Predicate::and)
			.orElse(e -> false);
	}

	private Predicate<ITechLogEvent> createPredicate(Condition condition)
	{
		String propertyName = condition.getProperty();
		if (TECH_EVENT_NAME.equalsIgnoreCase(condition.getProperty()))
		{
			Predicate<String> stringPredicate = createStringPredicate(condition);
			// Name is tested through the string predicate against the event name, and Duration or
			// Durationus through the int predicate against the event duration.
			return event -> stringPredicate.test(event.getName());
		}
		if (TECH_EVENT_DURATION.equalsIgnoreCase(condition.getProperty())
			|| TECH_EVENT_DURATION_US.equalsIgnoreCase(condition.getProperty()))
		{
			Predicate<Integer> intPredicate = createIntPredicate(condition);
			return event -> intPredicate.test(event.getDuration());

		}
		Predicate<String> stringPredicate = createStringPredicate(condition);
		// A missing property fails the test, even for NE.
		return event -> event.hasProperty(propertyName) && stringPredicate.test(event.getPropertyValue(propertyName));
	}

	private Predicate<String> createStringPredicate(Condition condition)
	{
		final String value = condition.getStringValue();
		// With no string value the condition holds an int, so the property text is converted by
		// V8Strings.stringToInt and compared numerically.
		if (value == null)
		{
			Predicate<Integer> intPredicate = createIntPredicate(condition);
			return s -> intPredicate.test(V8Strings.stringToInt(s));
		}
		switch (condition.getType())
		{
		case EQ:
			return value::equalsIgnoreCase;
		case NE:
			return s -> !value.equalsIgnoreCase(s);
		case GT:
			// Ordering comparisons are lexicographic ignoring case, e.g. "b" GT "A" is true.
			return s -> s.compareToIgnoreCase(value) > 0;
		case GE:
			return s -> s.compareToIgnoreCase(value) >= 0;
		case LT:
			return s -> s.compareToIgnoreCase(value) < 0;
		case LE:
			return s -> s.compareToIgnoreCase(value) <= 0;
		case LIKE:
			// LIKE matching ignores case and uses backslash as its escape character.
			return s -> V8Strings.compareNoCaseLike(s, value, '\\');
		default:
			throw new UnexpectedEnumValueException(condition.getType());
		}
	}

	private Predicate<Integer> createIntPredicate(Condition condition)
	{
		// A duration condition written with a string value never matches.
		if (condition.getStringValue() != null)
			return i -> false;
		final int value = condition.getIntValue();
		switch (condition.getType())
		{
		case EQ:
			return i -> i == value;
		case NE:
			return i -> i != value;
		case GT:
			return i -> i > value;
		case GE:
			return i -> i >= value;
		case LT:
			return i -> i < value;
		case LE:
			return i -> i <= value;
		case LIKE:
			// For numbers, LIKE is plain equality.
			return i -> i == value;
		default:
			throw new UnexpectedEnumValueException(condition.getType());
		}
	}

	private final ITechLogEventFactory eventFactory;
}
