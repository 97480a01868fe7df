package com._1c.dmf.common.evaluation;

/**
 * Thrown when an evaluator or visitor meets a node it does not know.
 */
public class UnsupportedEvaluableException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public UnsupportedEvaluableException(String message, Object evaluable)
    {
        super(message + ": " + evaluable);
    }
}
