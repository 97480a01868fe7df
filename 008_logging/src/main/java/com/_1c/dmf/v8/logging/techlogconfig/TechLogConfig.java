package com._1c.dmf.v8.logging.techlogconfig;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Структуированное представление конфигурации тех. лога.
 * <p>
 * Содержит список логов {@link Log} (со своими свойствами {@link Property}) и список {@link ScomLogger}.
 */
public class TechLogConfig {
    private final ImmutableList<Log> logs;
    private final ImmutableList<ScomLogger> scomLoggers;

    /**
     * Reached only through TechLogConfigBuilder.build.
     */
    private TechLogConfig(ImmutableList<Log> logs, ImmutableList<ScomLogger> scomLoggers) {
        Preconditions.checkNotNull(logs, "logs must not be null");
        Preconditions.checkNotNull(scomLoggers, "scomLoggers must not be null");

        this.logs = logs;
        this.scomLoggers = scomLoggers;
    }

    public ImmutableList<Log> getLogs() {
        return logs;
    }

    public ImmutableList<ScomLogger> getScomLoggers() {
        return scomLoggers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TechLogConfig)) {
            return false;
        }

        TechLogConfig that = (TechLogConfig) o;

        // Both lists are compared in order.
        if (logs != null ? !logs.equals(that.logs) : that.logs != null) {
            return false;
        }
        return scomLoggers != null ? scomLoggers.equals(that.scomLoggers) : that.scomLoggers == null;
    }

    @Override
    public int hashCode() {
        int result = logs != null ? logs.hashCode() : 0;
        result = 31 * result + (scomLoggers != null ? scomLoggers.hashCode() : 0);
        return result;
    }

    public static class TechLogConfigBuilder {
        private String defaultLocation;
        private int defaultHistory;

        private final List<Log.LogBuilder> logs = Lists.newArrayList();
        /**
         * ScomLogger objects are stored as given, unlike logs, which are kept as builders.
         */
        private final List<ScomLogger> scomLoggers = Lists.newArrayList();

        public TechLogConfigBuilder setDefaultLocation(String defaultLocation) {
            Preconditions.checkNotNull(defaultLocation, "defaultLocation must not be null");

            this.defaultLocation = defaultLocation;
            return this;
        }

        public TechLogConfigBuilder setDefaultHistory(int defaultHistory) {
            this.defaultHistory = defaultHistory;
            return this;
        }

        public TechLogConfigBuilder addLog(Log.LogBuilder log) {
            Preconditions.checkNotNull(log, "log must not be null");

            logs.add(log);
            return this;
        }

        public TechLogConfigBuilder addScomLogger(ScomLogger scomLogger) {
            Preconditions.checkNotNull(scomLogger, "scomLogger must not be null");

            scomLoggers.add(scomLogger);
            return this;
        }

        /**
         * Every LogBuilder is built at this point, with the default location and history where it
         * has none of its own, so a log without a location when there is no default makes the whole
         * build throw. Logs and ScomLoggers keep their insertion order.
         */
        public TechLogConfig build() {
            return new TechLogConfig(ImmutableList.copyOf(logs.stream()
                    .map(log -> log.setDefaults(defaultLocation, defaultHistory).build()).iterator()),
                    ImmutableList.copyOf(scomLoggers));
        }
    }
}
