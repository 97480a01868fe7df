package com._1c.dmf.v8.logging;

import com._1c.dmf.v8.logging.techlogconfig.ScomLogger;
import com._1c.dmf.v8.logging.techlogconfig.TechLogConfig;
import com._1c.dmf.v8.logging.techlogconfig.TechLogConfigParser;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Обрабатывает файл конфигурации <i>logcfg.xml</i> и производит настройку логгеров.
 */
public final class TechLog
{
	private TechLog() //NOPMD
	{
	}

	/**
	 * Производит в системе настройку логгеров из переданного файла конфигурации.
	 *
	 * @param logCfgXml          файл конфигурации
	 * @param componentName      имя компонента системы протоколирования работы "Менеджер 1С"
	 */
	public static void readConfiguration(File logCfgXml, String componentName) //NOPMD
	{
		Preconditions.checkNotNull(logCfgXml, "logCfgXml must not be null"); //NON-NLS
		Preconditions.checkNotNull(componentName, "componentName must not be null"); //NON-NLS

		// A missing path or a directory still reconfigures from an empty built config, so earlier
		// handlers are always reset.
		if (!logCfgXml.exists() || !logCfgXml.isFile())
		{
			readConfiguration(new TechLogConfig.TechLogConfigBuilder().build(), componentName);
			return;
		}

		try (InputStream ins = new FileInputStream(logCfgXml))//NOPMD
		{
			TechLogConfig techLogConfig = new TechLogConfigParser().readConfigFile(ins);
			readConfiguration(techLogConfig, componentName);
		}
		catch (Throwable ex) //NOPMD
		{
			// гарантировать настройку логгеров
			System.err.print("TECHLOG_CONFIG_INIT_ERROR----->");
			ex.printStackTrace();
			System.err.print("<-----TECHLOG_CONFIG_INIT_ERROR");
			// Any parse or handler failure falls back to an ERROR console handler, so loggers
			// never stay without a handler after the reset.
			setFailedConfiguration();
		}
	}

	/**
	 * Производит в системе настройку логгеров из переданной конфигурации.
	 *
	 * @param techLogConfig конфигурация
	 * @param componentName имя компонента системы протоколирования работы "Менеджер 1С"
	 */
	public static void readConfiguration(TechLogConfig techLogConfig, String componentName) //NOPMD
	{
		TechLogHandlerFactory techLogHandlerFactory = new TechLogHandlerFactory(componentName);

		// Locking on loggers keeps this and setFailedConfiguration from interleaving.
		synchronized (loggers)
		{
			// Drops every handler and level set earlier before the new ones are attached; the
			// loggers configured earlier forward to their parents again.
			LogManager.getLogManager().reset();
			loggers.forEach(logger -> logger.setUseParentHandlers(true));
			List<Handler> handlers = techLogConfig.getLogs().stream()
				.map(techLogHandlerFactory::createTechLogHandler)
				.collect(Collectors.toList());
			Logger rootLogger = Logger.getLogger("");
			// Root and com._1c start at ERROR with all handlers and no parent forwarding, so each
			// record reaches a handler at most once.
			configureLogger(rootLogger, ScomOneLevel.ERROR, handlers);

			Logger rootLogger1C = Logger.getLogger("com._1c"); //NON-NLS
			configureLogger(rootLogger1C, ScomOneLevel.ERROR, handlers);

			Logger rootLoggerDmf = null;
			Map<String, Logger> classLoggers = Maps.newHashMap(); //NOPMD
			for (ScomLogger scomLogger : techLogConfig.getScomLoggers())
			{
				// An entry with no class and no component sets the com._1c level. With this
				// component it sets com._1c.dmf. Entries for other components are ignored.
				if (scomLogger.getClazz().isEmpty())
				{
					if (scomLogger.getComponent().isEmpty())
					{
						rootLogger1C.setLevel(scomLogger.getLevel().getJulLevel());
					}
					else if (componentName.equals(scomLogger.getComponent()))
					{
						// Only the first matching entry attaches handlers. Later ones just change
						// the level, so the last one wins and handlers are never added twice.
						if (rootLoggerDmf == null)
						{
							rootLoggerDmf = Logger.getLogger("com._1c.dmf"); //NON-NLS
							configureLogger(rootLoggerDmf, scomLogger.getLevel(), handlers); //NOPMD
						}
						else
						{
							rootLoggerDmf.setLevel(scomLogger.getLevel().getJulLevel());
						}
					}
				}
				else if (componentName.equals(scomLogger.getComponent()))
				{
					String loggerName = scomLogger.getClazz();
					// Repeated class entries reuse the logger in the same way, and the last level
					// wins.
					Logger logger = classLoggers.get(loggerName);
					if (logger == null)
					{
						logger = Logger.getLogger(loggerName);
						configureLogger(logger, scomLogger.getLevel(), handlers); //NOPMD
						classLoggers.put(loggerName, logger);
					}
					else
					{
						logger.setLevel(scomLogger.getLevel().getJulLevel());
					}
				}
			}

			// Добавим в loggers, что бы не потерять
			loggers.add(rootLogger);
			loggers.add(rootLogger1C);
			if (rootLoggerDmf != null)
				loggers.add(rootLoggerDmf);
			loggers.addAll(classLoggers.values());
		}
	}

	/**
	 * Fallback with only the root logger at ERROR, writing to a console handler in UTF-8.
	 */
	private static void setFailedConfiguration()
	{
		synchronized (loggers)
		{
			LogManager.getLogManager().reset();
			loggers.forEach(logger -> logger.setUseParentHandlers(true));
			Logger rootLogger = Logger.getLogger("");
			Handler handler = new ConsoleHandler();
			try
			{
				// В случае ошибки кодировки напишем trace на stderr.
				handler.setEncoding("UTF-8"); //NON-NLS
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			configureLogger(rootLogger, ScomOneLevel.ERROR, Collections.singleton(handler));
			loggers.add(rootLogger);
		}
	}

	/**
	 * Sets the level, stops forwarding to parent handlers, and adds the handlers beside any
	 * already attached.
	 */
	private static void configureLogger(Logger logger,
		ScomOneLevel level,
		Collection<Handler> handlers)
	{
		logger.setLevel(level.getJulLevel());
		logger.setUseParentHandlers(false);
		handlers.forEach(logger::addHandler);
	}

	/**
	 * Strong references to the configured loggers. LogManager holds loggers weakly, so without
	 * these their levels and handlers could be lost.
	 */
	private static final List<Logger> loggers = Lists.newArrayList(); //NOSONAR
}
