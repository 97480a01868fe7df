package com._1c.dmf.v8.logging.techlogconfig;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Свойство тех. лога {@link TechLogConfig}. По сути свойство имеет имя и набор событий, на которые оно действует.
 * События описываются так же, как в объектах {@link Log}, то есть сугубо условиями-фильтрами.
 * <p>
 * Касательно документации и вообще существования данного класса см. {@link TechLogConfig}.
 */
public class Property {
    private final String name;
    private final ImmutableList<Event> events;

    /**
     * Reached only through PropertyBuilder.build; the name must have been set.
     */
    private Property(String name, ImmutableList<Event> events) {
        Preconditions.checkNotNull(name, "name must not be null");
        Preconditions.checkNotNull(events, "events must not be null");

        this.name = name;
        this.events = events;
    }

    public String getName() {
        return name;
    }

    public ImmutableList<Event> getEvents() {
        return events;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Property)) {
            return false;
        }

        Property property = (Property) o;

        if (!name.equals(property.name)) {
            return false;
        }
        // Event order matters for equality and the hash.
        return events.equals(property.events);
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + events.hashCode();
        return result;
    }

    public static class PropertyBuilder {
        private String name;
        private final List<Event.EventBuilder> events = Lists.newArrayList();

        public PropertyBuilder setName(String name) {
            Preconditions.checkNotNull(name, "name must not be null");

            this.name = name;
            return this;
        }

        /**
         * setName must be called before addEvent, otherwise this throws. The event argument itself
         * is not checked.
         */
        public PropertyBuilder addEvent(Event.EventBuilder event) {
            Preconditions.checkNotNull(name, "name must not be null");

            events.add(event);
            return this;
        }

        /**
         * Each nested EventBuilder is built now, so changes made to it before this call are
         * included.
         */
        public Property build() {
            return new Property(name, ImmutableList.copyOf(events.stream().map(Event.EventBuilder::build).iterator()));
        }
    }
}
