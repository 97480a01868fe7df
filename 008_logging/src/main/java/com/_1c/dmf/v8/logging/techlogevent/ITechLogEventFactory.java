/*
 * Turns one java.util.logging record into a technical log event.
 */
package com._1c.dmf.v8.logging.techlogevent;

import java.util.logging.LogRecord;

public interface ITechLogEventFactory
{
    ITechLogEvent createEventForLogRecord(LogRecord logRecord);
}
