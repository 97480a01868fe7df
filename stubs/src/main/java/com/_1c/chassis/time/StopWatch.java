// Stand-in for the maker's time library, which no registry serves: a stopwatch in milliseconds,
// handing the measuring on to Guava's Stopwatch.
package com._1c.chassis.time;

import java.util.concurrent.TimeUnit;

import com.google.common.base.Stopwatch;

public final class StopWatch
{
    private final Stopwatch stopwatch = Stopwatch.createUnstarted();

    private StopWatch()
    {
    }

    public static StopWatch newMillisInstance()
    {
        return new StopWatch();
    }

    public void start()
    {
        stopwatch.start();
    }

    /**
     * @return the milliseconds since {@link #start()}
     */
    public long stop()
    {
        return stopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
    }
}
