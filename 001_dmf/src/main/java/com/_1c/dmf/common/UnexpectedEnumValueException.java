package com._1c.dmf.common;

/**
 * Thrown when a switch over an enum meets a constant it does not handle.
 */
public class UnexpectedEnumValueException extends IllegalStateException
{
    private static final long serialVersionUID = 1L;

    public UnexpectedEnumValueException(Enum<?> value)
    {
        super("Unexpected value " + value.getDeclaringClass().getName() + "." + value.name());
    }
}
