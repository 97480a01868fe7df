/*
 * Applies a tech log configuration for one component, writes records at several levels through
 * java.util.logging and slf4j, then prints the files found for this process. The configuration is
 * applied first, and the files are read only after every record has been issued. writtenFiles
 * parses the same logcfg.xml again with TechLogConfigParser and lists the java_<pid> folder under
 * each log location.
 */
package example;

import com._1c.dmf.v8.logging.TechLog;
import com._1c.dmf.v8.logging.techlogconfig.Log;
import com._1c.dmf.v8.logging.techlogconfig.TechLogConfig;
import com._1c.dmf.v8.logging.techlogconfig.TechLogConfigParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.stream.XMLStreamException;

import org.slf4j.LoggerFactory;

/**
 * Configures the tech log from a logcfg.xml, logs a few records through slf4j and java.util.logging,
 * and prints the files the tech log wrote.
 */
final class TechLogExample
{
    private TechLogExample()
    {
    }

    static void run(String[] args) throws IOException
    {
        // Exactly two arguments are required, the config path and the component name; any other
        // count fails before anything is configured.
        if (args.length != 2)
        {
            throw new IllegalArgumentException("techlog <logcfg.xml> <component>");
        }
        File logCfg = new File(args[0]);
        TechLog.readConfiguration(logCfg, args[1]);

        Logger jul = Logger.getLogger("com._1c.dmf.example.Jul");
        jul.severe("a severe record, through java.util.logging");
        jul.warning("a warning, with a comma, and 'quotes'");
        jul.info("an info record");
        jul.fine("a fine record");
        jul.log(Level.SEVERE, "a failure", new IllegalStateException("boom"));
        // This logger name lies outside the com._1c.dmf prefix that the other loggers share.
        Logger.getLogger("com._1c.other.Component").warning("a warning of another package");

        org.slf4j.Logger slf4j = LoggerFactory.getLogger("com._1c.dmf.example.Slf4j");
        slf4j.error("an error, through slf4j");
        slf4j.info("an info record, through slf4j");
        slf4j.debug("a debug record, through slf4j");
        slf4j.trace("a trace record, through slf4j");

        for (Path file : writtenFiles(logCfg))
        {
            System.out.println("== " + file);
            // Each file is read whole and decoded as UTF-8; print adds no separator after the
            // content.
            System.out.print(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        }
    }

    /**
     * The hour files under each log location of the configuration, in this process's folder.
     */
    private static List<Path> writtenFiles(File logCfg) throws IOException
    {
        List<Path> files = new ArrayList<>();
        // A missing or non-regular config path yields no files, so run prints nothing after
        // logging.
        if (!logCfg.isFile())
        {
            return files;
        }
        TechLogConfig config;
        try (InputStream in = new FileInputStream(logCfg))
        {
            config = new TechLogConfigParser().readConfigFile(in);
        }
        catch (XMLStreamException e)
        {
            // Malformed XML gives an empty list rather than an error, while I/O failures still
            // propagate to the caller.
            return files;
        }
        for (Log log : config.getLogs())
        {
            // For example, location /var/log/tj and pid 4242 give /var/log/tj/java_4242.
            Path folder = Path.of(log.getLocation(), "java_" + ProcessHandle.current().pid());
            if (Files.isDirectory(folder))
            {
                try (Stream<Path> list = Files.list(folder))
                {
                    // Files are sorted by path within a folder, and folders keep the order of
                    // getLogs.
                    files.addAll(list.sorted().collect(Collectors.toList()));
                }
            }
        }
        return files;
    }
}
