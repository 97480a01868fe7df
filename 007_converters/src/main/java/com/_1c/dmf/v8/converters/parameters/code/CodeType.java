package com._1c.dmf.v8.converters.parameters.code;

/**
 * Определяет тип кода объекта. Допустимы два типа кода: числовой и текстовый.
 */
public enum CodeType {
    /**
     * Only these two kinds of object code exist.
     */
    NUMERICAL, //Числовой
    TEXT //Строковый
}
