/*
 * Read-only view of one technical log event: its time, name, duration, level and named string
 * properties.
 */
package com._1c.dmf.v8.logging.techlogevent;

import java.util.List;

public interface ITechLogEvent
{
    long getTime();

    String getName();

    int getDuration();

    int getLevel();

    boolean hasProperty(String prop);

    String getPropertyValue(String prop);

    List<String> getProperties();
}
