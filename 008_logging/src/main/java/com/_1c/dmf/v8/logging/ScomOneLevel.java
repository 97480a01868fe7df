/*
 * Pairs six tech-log levels with java.util.logging levels in both directions. getJulLevel gives
 * the forward mapping, and fromJulLevel maps any Level back to the nearest constant at or below
 * it.
 */
package com._1c.dmf.v8.logging;

import java.util.logging.Level;
import java.util.stream.Stream;

public enum ScomOneLevel
{
    NONE(Level.OFF),     //0
    ERROR(Level.SEVERE), //1
    WARN(Level.WARNING), //2
    INFO(Level.INFO),    //3
    DEBUG(Level.FINE),   //4
    TRACE(Level.FINEST);  //5

    /**
     * Sorted by ascending JUL value: TRACE (FINEST), DEBUG, INFO, WARN, ERROR, then NONE, because
     * OFF has the largest value.
     */
    private static final ScomOneLevel[] orderedByJulLevel = Stream.of(values())
        .sorted((v1, v2) -> Integer.compare(v1.julLevel.intValue(), v2.julLevel.intValue()))
        .toArray(ScomOneLevel[]::new);

    /**
     * Example: Level.CONFIG (700) is first below INFO (800) at i=2, so DEBUG is returned.
     */
    public static ScomOneLevel fromJulLevel(Level julLevel)
    {
        // Levels below FINEST, such as ALL, clamp to TRACE.
        if (julLevel.intValue() < orderedByJulLevel[0].julLevel.intValue())
            return orderedByJulLevel[0];
        for (int i = 1; i < orderedByJulLevel.length; ++i)
        {
            if (julLevel.intValue() < orderedByJulLevel[i].julLevel.intValue())
                return orderedByJulLevel[i-1];
        }
        // Only OFF or higher reaches here and yields NONE.
        return orderedByJulLevel[orderedByJulLevel.length-1];
    }

    private final Level julLevel;

    ScomOneLevel(Level julLevel)
    {
        this.julLevel = julLevel;
    }

    public Level getJulLevel()
    {
        return julLevel;
    }
}
