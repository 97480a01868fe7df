package com._1c.dmf.comparator;

/**
 * Описывает приоритет конвертера-модификатора.
 */
public enum ConverterPriority { ABSOLUTE, SECONDARY, POST }
