package com._1c.dmf.v8.logging;

import com._1c.dmf.v8.logging.techlogevent.ITechLogEvent;
import com._1c.dmf.v8.logging.techlogevent.ITechLogEventFactory;
import com.google.common.base.Preconditions;

import java.util.function.Predicate;
import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * Быстрый сценарий фильтрации сообщений {@link LogRecord}.
 */
public class TechLogFilter implements Filter
{
	/**
	 * Создает экземпляр класса
	 *
	 * @param predicate    обобщенный предикат для тестирования событий из сообщения
	 * @param eventFactory фабрика создания событий из сообщения
	 */
	public TechLogFilter( //NOPMD
		Predicate<ITechLogEvent> predicate, ITechLogEventFactory eventFactory)
	{
		this.predicate = Preconditions.checkNotNull(predicate, "predicate must not be null"); //NON-NLS
		this.eventFactory = Preconditions.checkNotNull(eventFactory, "eventFactory must not be null"); //NON-NLS
	}

	@Override
	public boolean isLoggable(LogRecord record)
	{
		// Builds an event for every record and tests it. Exceptions from the factory or the
		// predicate go to the caller; TechLogFileHandler reports them as a filter failure and
		// drops the record.
		return predicate.test(eventFactory.createEventForLogRecord(record));
	}

	private final Predicate<ITechLogEvent> predicate;
	private final ITechLogEventFactory eventFactory;
}
