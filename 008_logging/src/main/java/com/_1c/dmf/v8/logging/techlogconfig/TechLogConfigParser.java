/*
 * Reads a technical log configuration from an XML stream into a TechLogConfig builder.
 * readConfigFile skips ahead to the first config element in the tech-log namespace, and readConfig
 * then walks every later event, handing each recognised child element to a reader method. Readers
 * of nested content move the shared reader forward to their own end tag when they succeed and
 * report success as a boolean; attribute-only readers leave it on the start tag. Logs, the default
 * log settings and system loggers are stored; leaks, memprofile and query are only checked, and
 * several other elements are passed over. A false result stops reading, but whatever was stored
 * before it is still built.
 */
package com._1c.dmf.v8.logging.techlogconfig;

import com._1c.dmf.v8.logging.V8Strings;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.primitives.Ints;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Parses technical log configurations from XML streams.
 */
public class TechLogConfigParser {
  private static final String TLN_CONFIG = "config";
  /**
   * Every element test also requires this namespace, so elements in any other namespace, or in
   * none, fall through all checks and are skipped.
   */
  private static final String TLN_NAMESPACE = "http://v8.1c.ru/v8/tech-log";
  private static final String TLN_LOG = "log";
  private static final String TLN_DEFAULT_LOG = "defaultlog";
  private static final String TLA_LOCATION = "location";
  private static final String TLA_HISTORY = "history";
  private static final String TLN_EVENT = "event";

  /**
   * Names of top-level elements in the config; of these only memprofile is examined, the rest are
   * passed over by readConfig.
   */
  private static final String TL_MEM_PROFILE = "memprofile";
  private static final String TL_FTEXT_UPD = "ftextupd";
  private static final String TL_FTEXT_SEARCH = "ftextsearch";
  private static final String TL_FTEXT_INPUT_BY_STRING = "inputByString";
  private static final String TL_FILES_FOLDER = "Folder";
  private static final String TL_FILES_COUNT = "FilesCount";
  private static final String TL_FILES_TOTAL = "FilesTotalSize";
  private static final String TL_FILES_FILES = "Files";

  /**
   * Local names of the condition elements nested inside an event, mapped to condition types below.
   */
  private static final String TLA_EQ = "eq";
  private static final String TLA_NE = "ne";
  private static final String TLA_GT = "gt";
  private static final String TLA_GE = "ge";
  private static final String TLA_LT = "lt";
  private static final String TLA_LE = "le";
  private static final String TLA_LIKE = "like";

  private static final String TL_MEM_PROFILE_INTERVAL_STAT = "intervalstat";
  private static final String TL_MEM_PROFILE_LIMIT_STAT = "limitstat";

  /**
   * readConfigEvent skips any namespaced child of an event whose local name is not a key here.
   */
  private static final ImmutableMap<String, ConditionType> EVENT_CONDITION_TYPE_MAP =
      ImmutableMap.<String, ConditionType>builder()
          .put(TLA_EQ, ConditionType.EQ)
          .put(TLA_NE, ConditionType.NE)
          .put(TLA_GT, ConditionType.GT)
          .put(TLA_GE, ConditionType.GE)
          .put(TLA_LT, ConditionType.LT)
          .put(TLA_LE, ConditionType.LE)
          .put(TLA_LIKE, ConditionType.LIKE)
          .build();

  /**
   * Used both as the condition attribute that names the compared property and, in readConfigLog,
   * as the element name; it equals TLN_PROPERTY.
   */
  private static final String TLA_PROPERTY = "property";
  private static final String TLA_NAME = "name";
  private static final String TLA_VALUE = "value";
  private static final String TLN_PROPERTY = "property";

  private static final String TLN_LEAKS = "leaks";
  private static final String TLN_COLLECT = "collect";
  private static final String TLN_POINT = "point";
  private static final String TLN_CALL = "call";
  private static final String TLN_CLIENT = "client";
  private static final String TLN_SERVER = "server";
  private static final String TLN_PROC = "proc";
  private static final String TLN_ON = "on";
  private static final String TLN_OFF = "off";

  private static final String TLN_DUMP = "dump";

  private static final String TLN_MEM = "mem";
  private static final String TLA_CREATE = "create";
  private static final String TLA_TYPE = "type";
  private static final String TLA_PRNTSCRN = "prntscrn";
  private static final String TLA_EXTERNAL_DUMP = "externaldump";

  private static final String TLN_PLAN_SQL = "plansql";
  private static final String TLN_PLAN_SQL_TEXT = "planSQLText";

  private static final String TL_ENABLE_COLLECT_LOCKS = "dbmslocks";
  private static final String TL_QUERY = "query";

  private static final String TLN_SYSTEM = "system";
  private static final String TLA_LEVEL = "level";
  /**
   * Level names for the system element, compared ignoring case.
   */
  private static final String TLA_LEVEL_TRACE = "Trace";
  private static final String TLA_LEVEL_DEBUG = "Debug";
  private static final String TLA_LEVEL_INFO = "Info";
  private static final String TLA_LEVEL_WARNING = "Warning";
  private static final String TLA_LEVEL_ERROR = "Error";
  private static final String TLA_LEVEL_NONE = "None";

  private static final String TLA_COMPONENT = "component";
  private static final String TLA_CLASS = "class";

  /**
   * Reads technical log configuration from XML stream.
   *
   * @param configInputStream XML stream for reading.
   * @return Read configuration. It can be empty, but do not return null.
   * @throws XMLStreamException If stream reading fails.
   */
  public TechLogConfig readConfigFile(InputStream configInputStream) throws XMLStreamException {
    Preconditions.checkNotNull(configInputStream, "configInputStream must not be null");

    TechLogConfig.TechLogConfigBuilder techLogConfig = new TechLogConfig.TechLogConfigBuilder();
    XMLInputFactory inputFactory = XMLInputFactory.newFactory();
    // Both properties are set on the factory before the reader is created, so that reader is built
    // with DTD support and external entities turned off.
    inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    XMLStreamReader configReader = inputFactory.createXMLStreamReader(configInputStream);
    while (true) {
      if (configReader.next() == XMLStreamConstants.END_DOCUMENT) {
        break;
      }

      // The && chain calls getNamespaceURI and getLocalName only once the event is known to be a
      // start element.
      if (configReader.getEventType() == XMLStreamConstants.START_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())
          && TLN_CONFIG.equals(configReader.getLocalName())) {
        break;
      }
    }

    // If the document ends without a config element, the current event is END_DOCUMENT and an
    // empty configuration is returned.
    if (configReader.getEventType() != XMLStreamConstants.START_ELEMENT) {
      return techLogConfig.build();
    }

    // The boolean from readConfig is not checked, so a failure part way still yields the logs and
    // loggers added before it.
    readConfig(configReader, techLogConfig);

    return techLogConfig.build();
  }

  /**
   * Returns true at the closing config tag, and false when a child reader fails or the document
   * ends first.
   */
  private boolean readConfig(XMLStreamReader configReader, TechLogConfig.TechLogConfigBuilder techLogConfig)
      throws XMLStreamException {
    // Every event inside config is visited, including those nested in ignored or unknown elements,
    // so a recognised element is handled at whatever depth it appears.
    while (true) {
      if (configReader.next() == XMLStreamConstants.END_DOCUMENT) {
        break;
      }

      if (configReader.getEventType() == XMLStreamConstants.END_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())
          && TLN_CONFIG.equals(configReader.getLocalName())) {
        return true;
      }

      // Each check sees the event where the previous handler left the reader; after a nested
      // reader succeeds the current event is its end tag, so no later start-element check can
      // match it again.
      if (configReader.getEventType() == XMLStreamConstants.START_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())
          && TLN_DEFAULT_LOG.equals(configReader.getLocalName())) {
        readConfigDefaultLog(configReader, techLogConfig);
      }

      if (configReader.getEventType() == XMLStreamConstants.START_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())
          && TLN_LOG.equals(configReader.getLocalName())) {
        if (!readConfigLog(configReader, techLogConfig)) {
          return false;
        }
      }

      // Passed over without reading; its children still go through this loop.
      if (configReader.getEventType() == XMLStreamConstants.START_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())
          && TLN_DUMP.equals(configReader.getLocalName())) {
        // Ignored.
      }

      if (configReader.getEventType() == XMLStreamConstants.START_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())
          && TLN_LEAKS.equals(configReader.getLocalName())) {
        if (!readConfigLeaks(configReader)) {
          return false;
        }
      }

      if (configReader.getEventType() == XMLStreamConstants.START_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())
          && TLN_MEM.equals(configReader.getLocalName())) {
        // Ignored.
      }

      if (configReader.getEventType() == XMLStreamConstants.START_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())
          && TLN_PLAN_SQL.equals(configReader.getLocalName())) {
        // Ignored.
      }

      if (configReader.getEventType() == XMLStreamConstants.START_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())
          && TLN_SYSTEM.equals(configReader.getLocalName())) {
        readConfigScomLogger(configReader, techLogConfig);
      }

      if (configReader.getEventType() == XMLStreamConstants.START_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())
          && TL_MEM_PROFILE.equals(configReader.getLocalName())) {
        if (!memProfileParamsReadConfig(configReader)) {
          return false;
        }
      }

      if (configReader.getEventType() == XMLStreamConstants.START_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())
          && TL_FTEXT_UPD.equals(configReader.getLocalName())) {
        // Ignored.
      }

      if (configReader.getEventType() == XMLStreamConstants.START_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())
          && TL_QUERY.equals(configReader.getLocalName())) {
        if (!queryLogParamsReadFromConfig(configReader)) {
          return false;
        }
      }

      if (configReader.getEventType() == XMLStreamConstants.START_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())
          && TL_ENABLE_COLLECT_LOCKS.equals(configReader.getLocalName())) {
        // Ignored.
      }

      if (configReader.getEventType() == XMLStreamConstants.START_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())
          && TL_FTEXT_INPUT_BY_STRING.equals(configReader.getLocalName())) {
        // Ignored.
      }
    }
    // The document ended before the closing config tag.
    return false;
  }

  /**
   * The default location and history change only when their attribute is present.
   */
  private void readConfigDefaultLog(XMLStreamReader configReader, TechLogConfig.TechLogConfigBuilder techLogConfig)
      throws XMLStreamException {
    // Reads attributes only and does not advance the reader.
    String location = configReader.getAttributeValue(null, TLA_LOCATION);
    if (location != null) {
      techLogConfig.setDefaultLocation(location);
    }
    String strHistory = configReader.getAttributeValue(null, TLA_HISTORY);
    if (strHistory != null) {
      techLogConfig.setDefaultHistory(V8Strings.stringToInt(strHistory));
    }
  }

  /**
   * Reads one log element, with history defaulting to 1; a log without a location takes the
   * default one when the configuration is built. The log is added to the configuration
   * only at its end tag. A failing event or property drops the whole log and makes the caller
   * fail.
   */
  private boolean readConfigLog(XMLStreamReader configReader, TechLogConfig.TechLogConfigBuilder techLogConfig)
      throws XMLStreamException {
    Log.LogBuilder log = new Log.LogBuilder();
    String location = configReader.getAttributeValue(null, TLA_LOCATION);
    if (location != null) {
      log.setLocation(location);
    }
    // History is 1 unless a history attribute is given.
    int history = 1;
    String strHistory = configReader.getAttributeValue(null, TLA_HISTORY);
    if (strHistory != null) {
      history = V8Strings.stringToInt(strHistory);
    }
    log.setHistory(history);
    while (true) {
      if (configReader.next() == XMLStreamConstants.END_DOCUMENT) {
        break;
      }

      if (configReader.getEventType() == XMLStreamConstants.END_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())
          && TLN_LOG.equals(configReader.getLocalName())) {
        // The log is added only here, so a log cut off by the end of the document is never added.
        techLogConfig.addLog(log);
        return true;
      }

      if (configReader.getEventType() == XMLStreamConstants.START_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())
          && TLN_EVENT.equals(configReader.getLocalName())) {
        Event.EventBuilder event = new Event.EventBuilder();
        if (!readConfigEvent(configReader, event)) {
          return false;
        }
        log.addEvent(event);
      }

      // A property element consumes events up to its own end tag, so events nested in it belong to
      // the property, not directly to the log.
      if (configReader.getEventType() == XMLStreamConstants.START_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())
          && TLA_PROPERTY.equals(configReader.getLocalName())) {
        Property.PropertyBuilder property = new Property.PropertyBuilder();
        if (!readConfigProperty(configReader, property)) {
          return false;
        }

        log.addProperty(property);
      }
    }

    return false;
  }

  /**
   * Adds conditions from the children of an event until its end tag. For example, an eq child with
   * property "p" and value "5000" gives an integer EQ condition, while value "5s", or a number
   * outside int range that Ints.tryParse rejects, gives a string condition.
   */
  private boolean readConfigEvent(XMLStreamReader configReader, Event.EventBuilder event)
      throws XMLStreamException {
    while (true) {
      if (configReader.next() == XMLStreamConstants.END_DOCUMENT) {
        break;
      }

      if (configReader.getEventType() == XMLStreamConstants.END_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())
          && TLN_EVENT.equals(configReader.getLocalName())) {
        return true;
      }

      if (configReader.getEventType() == XMLStreamConstants.START_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())) {
        ConditionType type = EVENT_CONDITION_TYPE_MAP.get(configReader.getLocalName());
        if (type != null) {
          String property = configReader.getAttributeValue(null, TLA_PROPERTY);
          String value = configReader.getAttributeValue(null, TLA_VALUE);
          // A condition missing either attribute fails the whole event, and through the callers
          // the log it is in.
          if (property == null || value == null) {
            return false;
          }

          Integer intValue = Ints.tryParse(value);
          event.addCondition(intValue == null
              ? Condition.condition(type, property, value)
              : Condition.condition(type, property, intValue.intValue()));
        }
      }
    }

    return false;
  }

  /**
   * Fills a property with its name and nested events, returning true at its end tag.
   */
  private boolean readConfigProperty(XMLStreamReader configReader, Property.PropertyBuilder property)
      throws XMLStreamException {
    String paramName = configReader.getAttributeValue(null, TLA_NAME);
    // A property without a name fails before any event is read, leaving the reader on the property
    // start tag.
    if (paramName == null) {
      return false;
    }

    property.setName(paramName);

    while (true) {
      if (configReader.next() == XMLStreamConstants.END_DOCUMENT) {
        break;
      }

      if (configReader.getEventType() == XMLStreamConstants.END_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())
          && TLN_PROPERTY.equals(configReader.getLocalName())) {
        return true;
      }

      if (configReader.getEventType() == XMLStreamConstants.START_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())
          && TLN_EVENT.equals(configReader.getLocalName())) {
        Event.EventBuilder event = new Event.EventBuilder();
        if (!readConfigEvent(configReader, event)) {
          return false;
        }

        property.addEvent(event);
      }
    }

    return false;
  }

  /**
   * Adds one system logger from attributes only, without advancing the reader; a missing or
   * unknown level adds nothing. For example, level "warning" gives WARN, while level "verbose"
   * adds no logger.
   */
  private void readConfigScomLogger(XMLStreamReader configReader, TechLogConfig.TechLogConfigBuilder techLogConfig) {
    String levelStr = configReader.getAttributeValue(null, TLA_LEVEL);
    if (levelStr == null) {
      return;
    }

    // Starting at NONE lets the last branch, which only returns for strings other than "None",
    // keep NONE for "none" in any letter case.
    com._1c.dmf.v8.logging.ScomOneLevel level = com._1c.dmf.v8.logging.ScomOneLevel.NONE;
    if (TLA_LEVEL_TRACE.equalsIgnoreCase(levelStr)) {
      level = com._1c.dmf.v8.logging.ScomOneLevel.TRACE;
    } else if (TLA_LEVEL_DEBUG.equalsIgnoreCase(levelStr)) {
      level = com._1c.dmf.v8.logging.ScomOneLevel.DEBUG;
    } else if (TLA_LEVEL_INFO.equalsIgnoreCase(levelStr)) {
      level = com._1c.dmf.v8.logging.ScomOneLevel.INFO;
    } else if (TLA_LEVEL_WARNING.equalsIgnoreCase(levelStr)) {
      level = com._1c.dmf.v8.logging.ScomOneLevel.WARN;
    } else if (TLA_LEVEL_ERROR.equalsIgnoreCase(levelStr)) {
      level = com._1c.dmf.v8.logging.ScomOneLevel.ERROR;
    } else if (!TLA_LEVEL_NONE.equalsIgnoreCase(levelStr)) {
      return;
    }

    String componentStr = configReader.getAttributeValue(null, TLA_COMPONENT);
    String classStr = configReader.getAttributeValue(null, TLA_CLASS);
    // A missing component or class is stored as an empty string.
    techLogConfig.addScomLogger(ScomLogger
        .scomLogger(level, Strings.nullToEmpty(componentStr), Strings.nullToEmpty(classStr)));
  }

  /**
   * Checks each point element inside leaks and stores nothing; returns true at the leaks end tag,
   * false on an invalid point or an early end of document.
   */
  private boolean readConfigLeaks(XMLStreamReader configReader) throws XMLStreamException {
    while (true) {
      if (configReader.next() == XMLStreamConstants.END_DOCUMENT) {
        break;
      }

      if (configReader.getEventType() == XMLStreamConstants.END_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())
          && TLN_LEAKS.equals(configReader.getLocalName())) {
        return true;
      }
      if (configReader.getEventType() == XMLStreamConstants.START_ELEMENT
          && TLN_NAMESPACE.equals(configReader.getNamespaceURI())
          && TLN_POINT.equals(configReader.getLocalName())
          && !readConfigLeaksPoint(configReader)) {
        return false;
      }
    }

    return false;
  }

  /**
   * A point may use at most one of call, proc, or the on/off pair; cases counts how many of these
   * are present, and a point with none of them is accepted.
   */
  private boolean readConfigLeaksPoint(XMLStreamReader configReader)
      throws XMLStreamException {
    int cases = 0;
    String call = configReader.getAttributeValue(null, TLN_CALL);
    if (call != null) {
      if (!call.equalsIgnoreCase(TLN_CLIENT) && !call.equalsIgnoreCase(TLN_SERVER)) {
        return false;
      }

      cases++;
    }

    String proc = configReader.getAttributeValue(null, TLN_PROC);
    if (proc != null) {
      // proc must contain at least one backslash or slash.
      if (!proc.contains("\\") && !proc.contains("/")) {
        return false;
      }

      cases++;
    }

    String on = configReader.getAttributeValue(null, TLN_ON);
    if (on != null) {
      if (!splitLineString(on)) {
        return false;
      }

      // off is required only when on is present; without on, an off attribute is never looked at.
      String off = configReader.getAttributeValue(null, TLN_OFF);
      if (off == null) {
        return false;
      }

      if (!splitLineString(off)) {
        return false;
      }

      cases++;
    }

    if (cases > 1) {
      return false;
    }

    return true;
  }

  /**
   * True when the text holds a slash or backslash and everything after the last one is a decimal
   * digit. Examples: "Mod/Form/120" gives true, "Mod/12a" false at 'a', "120" false because the
   * scan runs off the start, and "Mod/" true since no digits are needed.
   */
  private boolean splitLineString(String text) {
    int i;
    for (i = text.length() - 1; i >= 0; --i) {
      char ch = text.charAt(i);
      if (ch == '\\' || ch == '/') {
        break;
      }

      if (ch < '0' || ch > '9') {
        return false;
      }
    }

    return i >= 0;
  }

  /**
   * Returns true at the memprofile end tag and also when the document ends first; returns false
   * only when an intervalstat or limitstat child fails.
   */
  private boolean memProfileParamsReadConfig(XMLStreamReader reader) throws XMLStreamException {
    while (true) {
      if (reader.next() == XMLStreamConstants.END_DOCUMENT) {
        break;
      }

      // Names are read only for element events, since XMLStreamReader.getLocalName throws
      // IllegalStateException on other event types such as text.
      final int eventType = reader.getEventType();
      final boolean isElement = eventType == XMLStreamConstants.START_ELEMENT
          || eventType == XMLStreamConstants.END_ELEMENT;
      final String namespace = isElement ? reader.getNamespaceURI() : null;
      final String localName = isElement ? reader.getLocalName() : null;
      if (eventType == XMLStreamConstants.END_ELEMENT
          && TLN_NAMESPACE.equals(namespace)
          && TL_MEM_PROFILE.equals(localName)) {
        break;
      }

      // Namespaced children other than intervalstat and limitstat are skipped.
      if (eventType == XMLStreamConstants.START_ELEMENT && TLN_NAMESPACE.equals(namespace)) {
        if (TL_MEM_PROFILE_INTERVAL_STAT.equals(localName)) {
          if (!memProfileParamsRead(reader)) {
            return false;
          }
        } else if (TL_MEM_PROFILE_LIMIT_STAT.equals(localName)) {
          if (!memProfileParamsRead(reader)) {
            return false;
          }
        }
      }
    }

    return true;
  }

  /**
   * Succeeds only when the element has no title attribute.
   */
  private boolean memProfileParamsRead(XMLStreamReader reader) throws XMLStreamException {
    String title = reader.getAttributeValue(null, "title");
    return title == null;
  }

  /**
   * A query element passes only if checkActualNullable holds a recognised boolean; the reader is
   * not advanced.
   */
  private boolean queryLogParamsReadFromConfig(XMLStreamReader configReader) throws XMLStreamException {
    return readBool(configReader, "checkActualNullable");
  }

  /**
   * Returns whether the attribute holds a recognised boolean, not the boolean itself: "true", "1",
   * "false" and "0" all give true, while a missing attribute or any other spelling, such as "True"
   * or "yes", gives false because the comparisons are case-sensitive.
   */
  private boolean readBool(XMLStreamReader reader, String attributeName) throws XMLStreamException {
    String val = reader.getAttributeValue(null, attributeName);
    if (val == null) {
      return false;
    }

    if ("true".equals(val) || "1".equals(val)) {
      return true;
    }

    if ("false".equals(val) || "0".equals(val)) {
      return true;
    }

    return false;
  }
}
