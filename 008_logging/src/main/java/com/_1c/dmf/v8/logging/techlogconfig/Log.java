/*
 * Represents one log of the configuration as a location, a history value and ordered lists of
 * events and properties. LogBuilder gathers the location, the history and builders for the nested
 * events and properties, and build() turns every nested builder into its immutable value in
 * insertion order. TechLogConfigBuilder calls setDefaults before build, filling a missing location
 * or history from the configuration-wide defaults.
 */
package com._1c.dmf.v8.logging.techlogconfig;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Структуированное представление лога тех. лога {@link TechLogConfig}. Лог представлен местом записи и значением
 * history. Помимо самих событий, он также имеет список свойств (см. {@link Property}).
 * <p>
 * Касательно документации и вообще существования данного класса см. {@link TechLogConfig}
 */
public class Log {
    private final String location;
    private final int history;

    private final ImmutableList<Event> events;
    private final ImmutableList<Property> properties;

    /**
     * Location, events and properties are required, so a log is never built without a location;
     * history has no range check.
     */
    private Log(String location, int history, ImmutableList<Event> events, ImmutableList<Property> properties) {
        Preconditions.checkNotNull(location, "location must not be null");
        Preconditions.checkNotNull(events, "events must not be null");
        Preconditions.checkNotNull(properties, "properties must not be null");

        this.location = location;
        this.history = history;
        this.events = events;
        this.properties = properties;
    }

    public String getLocation() {
        return location;
    }

    public int getHistory() {
        return history;
    }

    public ImmutableList<Event> getEvents() {
        return events;
    }

    public ImmutableList<Property> getProperties() {
        return properties;
    }

    /**
     * Equality covers all four fields and is order-sensitive for both events and properties.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Log)) {
            return false;
        }

        Log log = (Log) o;

        if (history != log.history) {
            return false;
        }
        if (location != null ? !location.equals(log.location) : log.location != null) {
            return false;
        }
        if (events != null ? !events.equals(log.events) : log.events != null) {
            return false;
        }
        return properties != null ? properties.equals(log.properties) : log.properties == null;
    }

    @Override
    public int hashCode() {
        int result = location != null ? location.hashCode() : 0;
        result = 31 * result + history;
        result = 31 * result + (events != null ? events.hashCode() : 0);
        result = 31 * result + (properties != null ? properties.hashCode() : 0);
        return result;
    }

    public static class LogBuilder {
        private String location;
        private int history;

        private final List<Event.EventBuilder> events = Lists.newArrayList();
        private final List<Property.PropertyBuilder> properties = Lists.newArrayList();

        public LogBuilder setLocation(String location) {
            Preconditions.checkNotNull(location, "location must not be null");

            this.location = location;
            return this;
        }

        public LogBuilder setHistory(int history) {
            this.history = history;
            return this;
        }

        /**
         * Takes the given location and history where none was set.
         */
        LogBuilder setDefaults(String defaultLocation, int defaultHistory) {
            // Null means no location was set; setLocation rejects null, so the builder never holds
            // an explicitly set null.
            if (location == null) {
                location = defaultLocation;
            }
            // Zero counts as unset, so an explicit setHistory(0) is also replaced: history 0 with
            // a default of 24 becomes 24.
            if (history == 0) {
                history = defaultHistory;
            }
            return this;
        }

        /**
         * Stores the builder rather than a built event, so changes made to it before build() still
         * reach the log.
         */
        public LogBuilder addEvent(Event.EventBuilder event) {
            Preconditions.checkNotNull(event, "event must not be null");

            events.add(event);
            return this;
        }

        public LogBuilder addProperty(Property.PropertyBuilder property) {
            Preconditions.checkNotNull(property, "property must not be null");

            properties.add(property);
            return this;
        }

        public Log build() {
            // Nested builders are built again on every call, so calling build twice yields equal
            // but separate logs; a null location makes the constructor throw here.
            return new Log(location, history, ImmutableList.copyOf(events.stream().map(Event.EventBuilder::build).iterator()),
                    ImmutableList.copyOf(properties.stream()
                            .map(Property.PropertyBuilder::build)
                            .iterator()));
        }
    }
}
