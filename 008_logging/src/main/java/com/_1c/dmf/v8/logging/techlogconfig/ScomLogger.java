package com._1c.dmf.v8.logging.techlogconfig;

import com._1c.dmf.v8.logging.ScomOneLevel;
import com.google.common.base.Preconditions;

/**
 * One {@code <system level=".." component=".." class=".."/>} entry of the tech log configuration: the level
 * set for the loggers of a component, or of one class of it. An absent component or class is an empty string.
 */
public class ScomLogger {
    private final ScomOneLevel level;
    private final String component;
    private final String clazz;

    public static ScomLogger scomLogger(ScomOneLevel level, String component, String clazz) {
        return new ScomLogger(level, component, clazz);
    }

    private ScomLogger(ScomOneLevel level, String component, String clazz) {
        Preconditions.checkNotNull(level, "level must not be null");
        Preconditions.checkNotNull(component, "component must not be null");
        Preconditions.checkNotNull(clazz, "clazz must not be null");

        this.level = level;
        this.component = component;
        this.clazz = clazz;
    }

    public ScomOneLevel getLevel() {
        return level;
    }

    public String getComponent() {
        return component;
    }

    public String getClazz() {
        return clazz;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScomLogger)) {
            return false;
        }

        ScomLogger other = (ScomLogger) o;
        return level == other.level && component.equals(other.component) && clazz.equals(other.clazz);
    }

    @Override
    public int hashCode() {
        int result = level.hashCode();
        result = 31 * result + component.hashCode();
        result = 31 * result + clazz.hashCode();
        return result;
    }
}
