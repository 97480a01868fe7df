package com._1c.dmf.comparator;

/**
 * Thrown when a comparison cannot go on. It is unchecked, so converters and predicates throw it from
 * lambdas.
 */
public class ComparatorException extends RuntimeException {

    public ComparatorException(String message) {
        super(message);
    }
}
