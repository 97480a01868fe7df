package com._1c.dmf.source;

/**
 * Ошибка построения или чтения набора строк источника данных.
 */
public class SourceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SourceException(String message) {
        super(message);
    }
}
