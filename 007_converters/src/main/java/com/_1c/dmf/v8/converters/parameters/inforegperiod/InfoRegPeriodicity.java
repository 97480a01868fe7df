package com._1c.dmf.v8.converters.parameters.inforegperiod;

/**
 * Периодичность регистра сведений.
 */
public enum InfoRegPeriodicity {
    /**
     * Непериодический регистр.
     */
    NON_PERIODICAL,
    /**
     * Период с точностью до года.
     */
    YEAR,
    /**
     * Период с точностью до квартала.
     */
    QUARTER,
    /**
     * Период с точностью до месяца.
     */
    MONTH,
    /**
     * Период с точностью до дня.
     */
    DAY,
    /**
     * Период с точностью до даты и времени.
     */
    DAY_TIME,
    /**
     * Период по позиции регистратора.
     */
    RECORDER_POS
}
