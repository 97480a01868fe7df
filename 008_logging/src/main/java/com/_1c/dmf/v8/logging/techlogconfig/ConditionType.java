package com._1c.dmf.v8.logging.techlogconfig;

/**
 * Типы условий сравнения событий в {@link Condition}. Используется для сравнения события по определенному свойству.
 */
public enum ConditionType {
    /**
     * Each constant names one of the seven comparisons listed in Condition.
     */
    EQ,
    NE,
    GT,
    GE,
    LT,
    LE,
    LIKE
}
