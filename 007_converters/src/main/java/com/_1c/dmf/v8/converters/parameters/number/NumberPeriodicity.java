package com._1c.dmf.v8.converters.parameters.number;

public enum NumberPeriodicity {

    /**
     * lessThan depends on declaration order, so keep the constants ordered from DAY to
     * NON_PERIODICAL.
     */
    DAY,
    MONTH,
    QUARTER,
    YEAR,
    /**
     * Непериодическая
     */
    NON_PERIODICAL;

    /**
     * Возвращает true, если данная периодичность меньше указанной.
     */
    public boolean lessThan(NumberPeriodicity period) {
        return ordinal() < period.ordinal();
    }
}
