package com._1c.dmf.v8.converters.parameters.code;

/**
 * Определяет серии кодов объекта.
 */
public enum CodesSeries {
    /**
     * The scope within which object codes form one series.
     */
    WHOLE_REFERENCE, //по всему справочнику
    WITHIN_SUBORDINATION, //в пределах подчинения
    WITHIN_OWNER_SUBORDINATION //в пределах владельца и подчинения
}
