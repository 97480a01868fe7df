/*
 * Parses small tech-log XML documents from strings and compares the result with a configuration
 * built by hand through the builders. The tests pin down which elements and attribute values the
 * parser keeps, which it skips and which stop the read, and how default location and history fill
 * in logs that lack them.
 */
package com._1c.dmf.v8.logging.techlogconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com._1c.dmf.v8.logging.ScomOneLevel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.junit.jupiter.api.Test;

class TechLogConfigParserTest
{
    /**
     * Every document starts with a byte order mark and the tech-log namespace on the root, so each
     * test also covers a marked UTF-8 stream.
     */
    private static final String HEAD = "\uFEFF<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<config xmlns=\"http://v8.1c.ru/v8/tech-log\">";

    @Test
    void readsLogsEventsPropertiesAndSystemEntries() throws XMLStreamException
    {
        // The unknown element inside the first event is skipped. The four system entries give only
        // three loggers because the level "loud" yields none.
        TechLogConfig config = parse(HEAD
            + "<log location=\"/a\" history=\"24\">"
            + "<event><eq property=\"name\" value=\"SYSTEM\"/><ge property=\"Duration\" value=\"42\"/><unknown/></event>"
            + "<event><like property=\"class\" value=\"42ms\"/><lt property=\"x\" value=\"3000000000\"/></event>"
            + "<property name=\"level\"/>"
            + "<property name=\"message\"><event><ne property=\"level\" value=\"\"/></event></property>"
            + "</log>"
            + "<dump><log location=\"/b\"/></dump>"
            + "<system level=\"warning\"/>"
            + "<system level=\"TRACE\" component=\"dmf\" class=\"com._1c.dmf.X\"/>"
            + "<system level=\"none\" component=\"dmf\"/>"
            + "<system level=\"loud\" component=\"dmf\"/>"
            + "</config>");

        // A numeric value that fits an int, 42, becomes an int condition, while 3000000000 is past
        // the int range and stays a string. The log inside dump counts as an ordinary log with
        // history 1, since no history is given anywhere. A system entry without component or class
        // gets empty strings for both.
        TechLogConfig expected = new TechLogConfig.TechLogConfigBuilder()
            .addLog(new Log.LogBuilder().setLocation("/a").setHistory(24)
                .addEvent(new Event.EventBuilder()
                    .addCondition(Condition.condition(ConditionType.EQ, "name", "SYSTEM"))
                    .addCondition(Condition.condition(ConditionType.GE, "Duration", 42)))
                .addEvent(new Event.EventBuilder()
                    .addCondition(Condition.condition(ConditionType.LIKE, "class", "42ms"))
                    .addCondition(Condition.condition(ConditionType.LT, "x", "3000000000")))
                .addProperty(new Property.PropertyBuilder().setName("level"))
                .addProperty(new Property.PropertyBuilder().setName("message")
                    .addEvent(new Event.EventBuilder().addCondition(Condition.condition(ConditionType.NE, "level", "")))))
            .addLog(new Log.LogBuilder().setLocation("/b").setHistory(1))
            .addScomLogger(ScomLogger.scomLogger(ScomOneLevel.WARN, "", ""))
            .addScomLogger(ScomLogger.scomLogger(ScomOneLevel.TRACE, "dmf", "com._1c.dmf.X"))
            .addScomLogger(ScomLogger.scomLogger(ScomOneLevel.NONE, "dmf", ""))
            .build();
        // The comparison relies on TechLogConfig equality, so it covers order and every field of
        // each log, event, condition and logger.
        assertEquals(expected, config);
    }

    @Test
    void aBrokenElementEndsTheReadSilently() throws XMLStreamException
    {
        // logs completed before the broken element stay; the one in progress and all after it are dropped
        TechLogConfig config = parse(HEAD
            + "<log location=\"/a\"><event><eq property=\"name\" value=\"SYSTEM\"/></event></log>"
            + "<log location=\"/b\"><event><eq property=\"name\"/></event></log>"
            + "<log location=\"/c\"/><system level=\"info\"/>"
            + "</config>");
        // An eq without a value breaks the second log, so only "/a" is kept and the later system
        // entry never becomes a logger.
        assertEquals(List.of("/a"), config.getLogs().stream().map(Log::getLocation).collect(java.util.stream.Collectors.toList()));
        assertEquals(List.of(), config.getScomLoggers());

        // A bare query element ends the read before the log.
        assertEquals(0, parse(HEAD + "<query/><log location=\"/a\"/></config>").getLogs().size());
        // With checkActualNullable set, the same query is accepted and the log after it is read.
        assertEquals(1, parse(HEAD + "<query checkActualNullable=\"true\"/><log location=\"/a\"/></config>").getLogs().size());
        // no config element in the tech-log namespace: an empty configuration
        assertEquals(new TechLogConfig.TechLogConfigBuilder().build(), parse("<config><log location=\"/a\"/></config>"));
    }

    @Test
    void logsWithoutTheirOwnLocationOrHistoryTakeTheDefaults() throws XMLStreamException
    {
        // The two defaultlog elements add up: history 12 comes from the first, location "/d" from
        // the second. The first log has no location of its own and takes "/d".
        TechLogConfig config = parse(HEAD + "<defaultlog history=\"12\"/><defaultlog location=\"/d\"/>"
            + "<log><property name=\"level\"/></log><log location=\"/e\" history=\"3\"/></config>");
        assertEquals(List.of("/d", "/e"), config.getLogs().stream().map(Log::getLocation).collect(java.util.stream.Collectors.toList()));

        // The same defaults applied through the builder alone: build() fills a log that has
        // neither location nor history.
        Log log = new TechLogConfig.TechLogConfigBuilder().setDefaultLocation("/d").setDefaultHistory(12)
            .addLog(new Log.LogBuilder()).build().getLogs().get(0);
        assertEquals("/d", log.getLocation());
        assertEquals(12, log.getHistory());
    }

    private static TechLogConfig parse(String xml) throws XMLStreamException
    {
        return new TechLogConfigParser().readConfigFile(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
