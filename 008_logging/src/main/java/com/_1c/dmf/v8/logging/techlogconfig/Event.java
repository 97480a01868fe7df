/*
 * Holds an immutable, ordered list of filter conditions. EventBuilder collects conditions and
 * copies them out on build, so two events are equal only when their conditions match in the same
 * order.
 */
package com._1c.dmf.v8.logging.techlogconfig;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Событие тех. лога. Описывается условиями-фильтрами {@link Condition}. Касательно документации и вообще существования
 * данного класса см. {@link TechLogConfig}.
 */
public class Event {
    private final ImmutableList<Condition> conditions;

    private Event(ImmutableList<Condition> conditions) {
        Preconditions.checkNotNull(conditions, "conditions must not be null");

        this.conditions = conditions;
    }

    public ImmutableList<Condition> getConditions() {
        return conditions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Event)) {
            return false;
        }

        Event event = (Event) o;

        return conditions != null ? conditions.equals(event.conditions) : event.conditions == null;
    }

    @Override
    public int hashCode() {
        return conditions != null ? conditions.hashCode() : 0;
    }


    public static class EventBuilder {
        private final List<Condition> conditions = Lists.newArrayList();

        public EventBuilder addCondition(Condition condition) {
            conditions.add(condition);
            return this;
        }

        public Event build() {
            // Each build takes a snapshot, so conditions added later do not change events already
            // built; ImmutableList.copyOf rejects null elements, so a null condition added earlier
            // fails here.
            return new Event(ImmutableList.copyOf(conditions));
        }
    }
}
