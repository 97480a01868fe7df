/*
 * Tests the rules the tech log rests on. These cover the event filters of handlers built by
 * TechLogHandlerFactory, property quoting in TechLogFormatter, V8Strings LIKE matching and number
 * parsing, and the mapping between ScomOneLevel and java.util.logging levels. passes() builds a
 * log with the given events into a handler, asks only its filter, and then closes it.
 * TechLogFormatterCheck formats a record with just the message property enabled and strips the
 * fixed prefix, so each quoting case reads as a short string.
 */
package com._1c.dmf.v8.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.dmf.v8.logging.techlogconfig.Condition;
import com._1c.dmf.v8.logging.techlogconfig.ConditionType;
import com._1c.dmf.v8.logging.techlogconfig.Event;
import com._1c.dmf.v8.logging.techlogconfig.Log;
import com._1c.dmf.v8.logging.techlogconfig.Property;
import com._1c.dmf.v8.logging.techlogevent.TechLogEventFactory;

import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the tech log job rests on: event conditions, property quoting, LIKE masks and level mapping.
 */
class TechLogRulesTest
{
    /**
     * JUnit gives each test a fresh directory, which serves as the location of the logs built in
     * passes().
     */
    @TempDir
    Path dir;

    @Test
    void eventConditionsCompareByKind()
    {
        // A WARNING record with message 42, reused by every check in this test.
        LogRecord warning = record(Level.WARNING, "com._1c.dmf.a.B", "42");

        // conditions of one event are ANDed, events are ORed; an event without conditions matches nothing
        assertTrue(passes(warning, event(cond(ConditionType.EQ, "Name", "system"), cond(ConditionType.EQ, "level", "warn"))));
        // Compared with the line above, name and value differ only in case, except for the level.
        // There, Warning does not equal warn, so this event fails.
        assertFalse(passes(warning, event(cond(ConditionType.EQ, "name", "SYSTEM"), cond(ConditionType.EQ, "level", "Warning"))));
        // The first, empty event contributes nothing; the second matches the logger name through
        // the mask.
        assertTrue(passes(warning, event(), event(cond(ConditionType.LIKE, "class", "com._1c.dmf.%"))));
        // A single event that has no conditions.
        assertFalse(passes(warning, new Event.EventBuilder()));
        // no event at all: only EXCPCNTX events pass
        assertFalse(passes(warning));

        // an int value compares the property as a number, a string value lexicographically
        assertTrue(passes(warning, event(Condition.condition(ConditionType.GT, "message", 9))));
        // As text, 42 sorts before 9 because 4 is less than 9, so GT "9" fails even though GT 9 as
        // a number passes.
        assertFalse(passes(warning, event(cond(ConditionType.GT, "message", "9"))));
        // A LIKE condition given the int 42 matches the message 42.
        assertTrue(passes(warning, event(Condition.condition(ConditionType.LIKE, "message", 42))));
        // durations are numbers: a string value never matches
        assertTrue(passes(warning, event(Condition.condition(ConditionType.GE, "Duration", 0))));
        assertFalse(passes(warning, event(cond(ConditionType.GE, "durationus", "0"))));
        // a property the event lacks fails
        assertFalse(passes(warning, event(cond(ConditionType.NE, "exception", "x"))));
        // A record with a thrown exception has the exception property, and %boom% matches its
        // text.
        assertTrue(passes(record(Level.SEVERE, "x", "m", new IllegalStateException("boom")),
            event(cond(ConditionType.LIKE, "exception", "%boom%"))));
    }

    @Test
    void formatterWritesAndQuotesProperties()
    {
        // Each case shows the quoting chosen. Plain text gets no quotes. A comma or line break
        // gets single quotes. A value with a single quote gets double quotes.
        TechLogFormatterCheck check = new TechLogFormatterCheck();
        assertEquals(",message=plain", check.message("plain"));
        assertEquals(",message='a,b'", check.message("a,b"));
        assertEquals(",message=\"it's\"", check.message("it's"));
        // The value holds double quotes but no single quote, so it is wrapped in single quotes and
        // its double quotes are kept as they are.
        assertEquals(",message='say \"hi\"=x'", check.message("say \"hi\"=x"));
        // The value holds both quote kinds. It is wrapped in double quotes, each inner double
        // quote is doubled, and single quotes are kept.
        assertEquals(",message=\"x\"\"y''z'\"", check.message("x\"y''z'"));
        assertEquals(",message='two\nlines'", check.message("two\nlines"));

        LogRecord record = record(Level.FINE, "com._1c.dmf.a.B", "m");
        // With a key all that accepts every event, every property is written in a fixed order:
        // level, component, class, line, file, threadId, message. The time carries three
        // millisecond digits followed by 000, and the line ends with CR LF.
        String line = new TechLogFormatter(new TechLogEventFactory("dmf"), Map.of("all", e -> true)).format(record);
        assertTrue(line.matches("\\d\\d:\\d\\d\\.\\d{3}000-0,SYSTEM,0,level=DEBUG,component=dmf,class=com._1c.dmf.a.B,"
            + "line=,file=,threadId=\\d+,message=m\r\n"), line);
        // a property's own condition wins over All
        String some = new TechLogFormatter(new TechLogEventFactory("dmf"),
            Map.of("ALL", e -> true, "Class", e -> false, "threadid", e -> false)).format(record);
        assertTrue(some.endsWith(",level=DEBUG,component=dmf,line=,file=,message=m\r\n"), some);
    }

    @Test
    void likeMasks()
    {
        assertTrue(V8Strings.compareNoCaseLike("SYSTEM", "sys%", '\\'));
        // % takes abc, then b matches, and _ takes the final d.
        assertTrue(V8Strings.compareNoCaseLike("abcbd", "%b_", '\\'));
        // _ needs exactly one character, and none is left after ab.
        assertFalse(V8Strings.compareNoCaseLike("ab", "ab_", '\\'));
        // Brackets give a range or a set, and matching ignores case inside them as well.
        assertTrue(V8Strings.compareNoCaseLike("bX", "[A-C]x", '\\'));
        assertTrue(V8Strings.compareNoCaseLike("bX", "[AB]x", '\\'));
        // [^a] matches any single character except a.
        assertTrue(V8Strings.compareNoCaseLike("bx", "[^a]x", '\\'));
        assertFalse(V8Strings.compareNoCaseLike("ax", "[^a]x", '\\'));
        // The escape character makes % match only a literal percent sign.
        assertTrue(V8Strings.compareNoCaseLike("a%b", "a\\%b", '\\'));
        assertFalse(V8Strings.compareNoCaseLike("axb", "a\\%b", '\\'));
        // % matches the empty string.
        assertTrue(V8Strings.compareNoCaseLike("", "%", '\\'));
        // A trailing escape character with nothing after it matches a literal backslash.
        assertTrue(V8Strings.compareNoCaseLike("a\\", "%\\", '\\'));

        assertEquals(42, V8Strings.stringToInt("42"));
        // Text that is not a number gives 0.
        assertEquals(0, V8Strings.stringToInt("abc"));
        // 3000000000 is above the int maximum of 2147483647 and gives 0.
        assertEquals(0, V8Strings.stringToInt("3000000000"));
    }

    @Test
    void levelsMapBothWays()
    {
        assertEquals(ScomOneLevel.TRACE, ScomOneLevel.fromJulLevel(Level.ALL));
        // Several levels map onto one level: ALL and FINER both give TRACE, and FINE and CONFIG
        // both give DEBUG.
        assertEquals(ScomOneLevel.TRACE, ScomOneLevel.fromJulLevel(Level.FINER));
        assertEquals(ScomOneLevel.DEBUG, ScomOneLevel.fromJulLevel(Level.FINE));
        assertEquals(ScomOneLevel.DEBUG, ScomOneLevel.fromJulLevel(Level.CONFIG));
        assertEquals(ScomOneLevel.INFO, ScomOneLevel.fromJulLevel(Level.INFO));
        assertEquals(ScomOneLevel.WARN, ScomOneLevel.fromJulLevel(Level.WARNING));
        assertEquals(ScomOneLevel.ERROR, ScomOneLevel.fromJulLevel(Level.SEVERE));
        assertEquals(ScomOneLevel.NONE, ScomOneLevel.fromJulLevel(Level.OFF));
        // The mapping is not a round trip, since TRACE maps back to FINEST.
        assertEquals(Level.FINEST, ScomOneLevel.TRACE.getJulLevel());
        assertEquals(Level.OFF, ScomOneLevel.NONE.getJulLevel());
    }

    /**
     * The handler is closed in finally, so it is released even when isLoggable throws.
     */
    private boolean passes(LogRecord record, Event.EventBuilder... events)
    {
        Log.LogBuilder log = new Log.LogBuilder().setLocation(dir.toString())
            .addProperty(new Property.PropertyBuilder().setName("all"));
        for (Event.EventBuilder event : events)
        {
            log.addEvent(event);
        }
        Handler handler = new TechLogHandlerFactory("dmf").createTechLogHandler(log.build());
        try
        {
            Filter filter = handler.getFilter();
            return filter.isLoggable(record);
        }
        finally
        {
            handler.close();
        }
    }

    private static Event.EventBuilder event(Condition... conditions)
    {
        Event.EventBuilder event = new Event.EventBuilder();
        for (Condition condition : conditions)
        {
            event.addCondition(condition);
        }
        return event;
    }

    private static Condition cond(ConditionType type, String property, String value)
    {
        return Condition.condition(type, property, value);
    }

    /**
     * Only the first thrown exception is attached; any further ones are ignored.
     */
    private static LogRecord record(Level level, String logger, String message, Throwable... thrown)
    {
        LogRecord record = new LogRecord(level, message);
        record.setLoggerName(logger);
        if (thrown.length > 0)
        {
            record.setThrown(thrown[0]);
        }
        return record;
    }

    /**
     * Formats a record with only its message written, and returns the part after the fixed fields.
     */
    private static final class TechLogFormatterCheck
    {
        /**
         * Only the message property is enabled, so a formatted line holds the fixed fields and the
         * message.
         */
        private final TechLogFormatter formatter = new TechLogFormatter(new TechLogEventFactory("dmf"),
            Map.of("message", e -> true));

        String message(String message)
        {
            String line = formatter.format(record(Level.INFO, "x", message));
            // Cuts from just after ,SYSTEM,0 to just before the final CR LF. For plain, this gives
            // ,message=plain.
            return line.substring(line.indexOf(",SYSTEM,0") + ",SYSTEM,0".length(), line.length() - 2);
        }
    }
}
