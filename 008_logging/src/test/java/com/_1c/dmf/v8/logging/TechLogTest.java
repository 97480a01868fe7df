/*
 * Tests TechLog.readConfiguration end to end with real java.util.logging loggers. A valid config
 * writes filtered records to one file per process. A missing config silences logging. Broken XML
 * falls back to console output at error level. Each test writes its config into a temporary
 * directory, and LogManager is reset after each test so handlers and levels do not leak into the
 * next one.
 */
package com._1c.dmf.v8.logging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TechLogTest
{
    @TempDir
    Path dir;

    @AfterEach
    void closeHandlers()
    {
        // reset closes and removes the handlers of every logger and restores default levels.
        java.util.logging.LogManager.getLogManager().reset();
    }

    @Test
    void writesConfiguredRecordsToTheHourFile() throws IOException
    {
        // Two events: SYSTEM records from loggers under the dmf package, or any record at level
        // error. The message is written only when the level is not trace. The system entries set
        // INFO for the dmf component and TRACE for one class of it. They also set TRACE for a
        // class under component other, which the expected lines show has no effect here.
        File config = write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<config xmlns=\"http://v8.1c.ru/v8/tech-log\">\n"
            + "  <log location=\"" + dir + "\" history=\"24\">\n"
            + "    <event><eq property=\"name\" value=\"SYSTEM\"/><like property=\"class\" value=\"com._1c.dmf.%\"/></event>\n"
            + "    <event><eq property=\"level\" value=\"error\"/></event>\n"
            + "    <property name=\"level\"/>\n"
            + "    <property name=\"class\"/>\n"
            + "    <property name=\"message\"><event><ne property=\"level\" value=\"trace\"/></event></property>\n"
            + "  </log>\n"
            + "  <memprofile>\n"
            + "    <intervalstat/>\n"
            + "  </memprofile>\n"
            + "  <system level=\"Info\" component=\"dmf\"/>\n"
            + "  <system level=\"Trace\" component=\"dmf\" class=\"com._1c.dmf.x.Y\"/>\n"
            + "  <system level=\"Trace\" component=\"other\" class=\"com._1c.dmf.z.Z\"/>\n"
            + "</config>\n");

        TechLog.readConfiguration(config, "dmf");
        // This record is written. Its message contains a single quote, so it comes out in double
        // quotes.
        Logger.getLogger("com._1c.dmf.a.B").info("hello, it's me");
        Logger.getLogger("com._1c.dmf.a.B").fine("dropped: below INFO");
        // The class-level TRACE entry lowers the threshold for this class only, so FINE is
        // written, shown as DEBUG.
        Logger.getLogger("com._1c.dmf.x.Y").fine("fine shown");
        // FINEST is written as TRACE, and the level condition on message leaves the message out.
        Logger.getLogger("com._1c.dmf.x.Y").finest("no message");
        Logger.getLogger("com._1c.dmf.z.Z").fine("dropped: another component's class");
        // This logger does not match the class mask, so only the error-level event can let its
        // records through.
        Logger.getLogger("com._1c.other").warning("dropped: below ERROR");
        Logger.getLogger("com._1c.other").severe("other severe");
        // A logger outside the configured package still has its SEVERE record written.
        Logger.getLogger("org.example").severe("root severe");
        // configured again in the same hour, as a restarted process with the same pid would be
        TechLog.readConfiguration(config, "dmf");
        Logger.getLogger("org.example").severe("after restart");

        // A second configuration in the same hour appends to the same file, so exactly one file is
        // expected under the java_ plus pid folder.
        List<Path> files = listFiles(dir.resolve("java_" + ProcessHandle.current().pid()));
        assertEquals(1, files.size());
        assertTrue(files.get(0).getFileName().toString().matches("\\d{8}\\.log"));
        byte[] bytes = Files.readAllBytes(files.get(0));
        // The file starts with the UTF-8 byte order mark.
        assertArrayEquals(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, Arrays.copyOf(bytes, 3));
        // The time and fixed fields are stripped; here the time has six fraction digits. split
        // drops the empty string after the final CR LF.
        List<String> lines = Arrays.stream(new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8).split("\r\n"))
            .map(line -> line.replaceFirst("^\\d\\d:\\d\\d\\.\\d{6}-0,SYSTEM,0,", ""))
            .collect(Collectors.toList());
        assertEquals(List.of(
            "level=INFO,class=com._1c.dmf.a.B,message=\"hello, it's me\"",
            "level=DEBUG,class=com._1c.dmf.x.Y,message=fine shown",
            "level=TRACE,class=com._1c.dmf.x.Y",
            "level=ERROR,class=com._1c.other,message=other severe",
            "level=ERROR,class=org.example,message=root severe",
            "level=ERROR,class=org.example,message=after restart"), lines);
    }

    @Test
    void missingFileSilencesLogging() throws IOException
    {
        TechLog.readConfiguration(dir.resolve("nothing.xml").toFile(), "dmf");

        // The root and the package logger get no handlers, the package logger is raised to SEVERE,
        // and no file appears in dir.
        assertEquals(0, Logger.getLogger("").getHandlers().length);
        assertEquals(0, Logger.getLogger("com._1c").getHandlers().length);
        assertEquals(Level.SEVERE, Logger.getLogger("com._1c").getLevel());
        assertEquals(List.of(), listFiles(dir));
    }

    @Test
    void brokenXmlFallsBackToTheConsoleAtError() throws IOException
    {
        // a class configured by an earlier call forwards to the fallback again
        Logger cart = Logger.getLogger("com._1c.dmf.shop.Cart");
        // A valid config first sets Cart to INFO. The broken config below then replaces it.
        TechLog.readConfiguration(write("<config xmlns=\"http://v8.1c.ru/v8/tech-log\">"
            + "<log location=\"" + dir + "\"><event><eq property=\"level\" value=\"error\"/></event></log>"
            + "<system level=\"Info\" component=\"dmf\" class=\"com._1c.dmf.shop.Cart\"/></config>"), "dmf");
        // System.err is swapped before the broken read, because a ConsoleHandler writes to the
        // stream that System.err holds when the handler is created.
        PrintStream err = System.err;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setErr(new PrintStream(console, true, StandardCharsets.UTF_8));
        try
        {
            // The XML is cut off after an open log element, so parsing fails.
            TechLog.readConfiguration(write("<config xmlns=\"http://v8.1c.ru/v8/tech-log\"><log location=\"x\">"), "dmf");
            cart.severe("cart severe");
        }
        finally
        {
            System.setErr(err);
        }

        // The fallback leaves exactly one handler on the root, a ConsoleHandler, and sets the root
        // level to SEVERE.
        Handler[] handlers = Logger.getLogger("").getHandlers();
        assertEquals(1, handlers.length);
        assertTrue(handlers[0] instanceof ConsoleHandler);
        assertEquals(Level.SEVERE, Logger.getLogger("").getLevel());
        handlers[0].flush();
        assertTrue(console.toString(StandardCharsets.UTF_8).contains("cart severe"));
    }

    private File write(String text) throws IOException
    {
        // Every call writes to the same logcfg.xml, overwriting what was there.
        Path file = dir.resolve("logcfg.xml");
        Files.writeString(file, text);
        return file.toFile();
    }

    private static List<Path> listFiles(Path folder) throws IOException
    {
        // Files.list holds the directory open until the stream is closed. Only regular files are
        // kept, so subfolders are not counted.
        try (Stream<Path> files = Files.list(folder))
        {
            return files.filter(Files::isRegularFile).collect(Collectors.toList());
        }
    }
}
