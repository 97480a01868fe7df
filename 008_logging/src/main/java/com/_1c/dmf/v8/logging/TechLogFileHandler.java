package com._1c.dmf.v8.logging;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.commons.io.ByteOrderMark;

/**
 * Реализация обработчика - логгера уровня 1С {@link Handler}, который отбирает и
 * записывает в файл сообщения и оценивает их в соответствии с фильтром {@link java.util.logging.Filter}
 * используя алгоритм агрегации {@link java.util.logging.Formatter} для конкатенации данных из
 * сообщения.
 * Данная реализация пишет в отдельный каталог для каждого процесса java
 * (по идентификатору процесса) с нумерацией файлов по часам.
 */
public class TechLogFileHandler extends Handler
{
	/**
	 * If the location is not an existing directory, directory stays null and every record is
	 * dropped.
	 */
	public TechLogFileHandler(File techLogLocation)
	{
		Preconditions.checkNotNull(techLogLocation, "techLogLocation must not be null"); //NON-NLS
		if (!techLogLocation.exists() || !techLogLocation.isDirectory())
		{
			this.directory = null;
			reportError(IMessagesList.Messages.techlog_directory_does_not_exist(), null, 0);
			return;
		}
		// Каждый процесс java пишет в свой каталог
		this.directory = createLogDirectory(techLogLocation);
		// Opens the current hour file at once, so open failures are reported at construction.
		checkWriter();
	}

	/**
	 * Публикация сообщения
	 *
	 * @param record сообщение
	 */
	@Override
	public synchronized void publish(LogRecord record)
	{
		// Switches to a new file whenever the hour changes, before writing.
		if (!checkWriter())
			return;

		// A filter that throws is reported, and the record is dropped.
		boolean isLoggable = false;
		try
		{
			isLoggable = isLoggable(record);
		}
		catch (Exception ex) //NOPMD
		{
			reportError(IMessagesList.Messages.log_message_filter_failure(), ex, 0);
		}

		if (!isLoggable)
			return;

		String msg;
		try
		{
			msg = getFormatter().format(record);
		}
		catch (Exception ex) //NOPMD
		{
			reportError(null, ex, ErrorManager.FORMAT_FAILURE);
			return;
		}
		try
		{
			writer.write(msg);
		}
		catch (Exception ex) //NOPMD
		{
			reportError(null, ex, ErrorManager.WRITE_FAILURE);
		}
		// Flushes after every record, so the file holds each published line as soon as it is
		// written.
		flush();
	}

	/**
	 * Очищает любые выделенные буферы {@link Writer}.
	 */
	@Override
	public synchronized void flush()
	{
		if (writer != null)
		{
			try
			{
				writer.flush();
			}
			catch (IOException ex)
			{
				reportError(null, ex, ErrorManager.FLUSH_FAILURE);
			}
		}
	}

	@Override
	public synchronized void close() throws SecurityException
	{
		if (writer != null)
		{
			try
			{
				writer.close();
			}
			catch (IOException ex)
			{
				reportError(null, ex, ErrorManager.FLUSH_FAILURE);
			}
		}
	}

	@Override
	public String getEncoding()
	{
		return StandardCharsets.UTF_8.name();
	}

	/**
	 * @param encoding имя кодировки
	 * @throws UnsupportedEncodingException если указана не UTF-8 кодировка
	 */
	@Override
	public synchronized void setEncoding(String encoding) throws SecurityException, UnsupportedEncodingException
	{
		// Only the exact name UTF-8 is accepted. The file writer always uses getEncoding, which is
		// fixed to UTF-8.
		if (!StandardCharsets.UTF_8.name().equals(encoding))
			throw new UnsupportedEncodingException(IMessagesList.Messages.encoding_is_not_supported(encoding));
		super.setEncoding(encoding);
	}

	/**
	 * @return идентификатор процесса java
	 */
	private Integer getJvmPid()
	{
		try
		{
			// The runtime name is usually pid@host. Any parse failure is reported and gives null,
			// which leaves the handler inactive.
			String jvmName = ManagementFactory.getRuntimeMXBean().getName();
			String[] parts = jvmName.split("@");//NON-NLS
			return new Integer(parts[0]);
		}
		catch (Exception ex) //NOPMD
		{
			reportError(IMessagesList.Messages.cannot_define_jvm_pid(), ex, 0);
			return null;
		}
	}

	/**
	 * Создает каталог вида java_&lt;pid&gt; в указанной базовой директории.
	 *
	 * @param techLogLocation базовая директория
	 * @return созданный каталог или null при ошибке
	 */
	private File createLogDirectory(File techLogLocation) //NOPMD
	{
		Integer pid = getJvmPid();
		if (pid == null)
			return null;

		// One directory per JVM, java_<pid>. An existing one is reused.
		File directory = new File(techLogLocation, "java_" + pid); //NON-NLS
		if (directory.exists() && directory.isDirectory())
			return directory;

		if (directory.mkdir())
			return directory;

		reportError(IMessagesList.Messages.cannot_create_directory(directory), null, 0);
		return null;
	}

	/**
	 * Проверяет и при необходимости переключает файл и {@link Writer}
	 *
	 * @return возвращает true, если обработчик готов записывать сообщения
	 */
	@SuppressWarnings("squid:S2095") //FP
	private synchronized boolean checkWriter() //NOPMD
	{
		if (directory == null)
			return false;

		LocalDateTime now = LocalDateTime.now();
		// The number reads as yyMMddHH. Example: year 07, month 1, day 2, hour 3 gives 7010203.
		int fileTime = (now.getYear() % 100) * 1000000 + now.getMonthValue() * 10000 + now.getDayOfMonth() * 100
			+ now.getHour();
		// currentFileTime starts at 0 and returns to 0 after an open failure, so the next call
		// tries to open again.
		if (currentFileTime != fileTime)
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (IOException ex)
				{
					// If close fails, the old writer is dropped anyway.
					writer = null;
					reportError(null, ex, ErrorManager.CLOSE_FAILURE);
				}
			}
			try
			{
				// %08d keeps a leading zero year, giving 07010203.log.
				File fileName = new File(directory, String.format("%08d.log", fileTime)); //NON-NLS
				// An existing hour file, e.g. of an earlier process with the same pid, is appended to.
				boolean newFile = fileName.length() == 0;
				OutputStream fileStream = new FileOutputStream(fileName, true);
				// The UTF-8 BOM is written on the raw stream before the writer wraps it, once per
				// file.
				try
				{
					if (newFile)
						fileStream.write(ByteOrderMark.UTF_8.getBytes());
				}
				catch (IOException writeEx)
				{
					try
					{
						fileStream.close();
					}
					catch (IOException closeEx)
					{
						writeEx.addSuppressed(closeEx);
					}
					throw writeEx;
				}
				writer = new OutputStreamWriter(fileStream, getEncoding());
				currentFileTime = fileTime;
			}
			catch (IOException ex)
			{
				writer = null;
				currentFileTime = 0;
				reportError(null, ex, ErrorManager.OPEN_FAILURE);
			}
		}
		return writer != null;
	}

	private final File directory;
	private int currentFileTime;
	private volatile Writer writer;
}
