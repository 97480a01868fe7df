/*
 * Wraps a Java function that computes a value from the argument values. The caller fixes the
 * declared type and nullability; nothing here checks them against the arguments or against what
 * the function returns.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataType;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * A Java function of the argument values, computed while the rows are processed.
 */
public final class FunctionExpression extends Expression {

    private final DataType type;
    private final boolean nullable;
    private final ImmutableList<Expression> arguments;
    private final Function<Object[], Object> function;

    FunctionExpression(DataType type, boolean nullable, ImmutableList<Expression> arguments,
            Function<Object[], Object> function) {
        Preconditions.checkNotNull(type, "type must not be null");
        Preconditions.checkNotNull(arguments, "arguments must not be null");
        Preconditions.checkNotNull(function, "function must not be null");
        this.type = type;
        this.nullable = nullable;
        this.arguments = arguments;
        this.function = function;
    }

    public ImmutableList<Expression> getArguments() {
        return arguments;
    }

    public Function<Object[], Object> getFunction() {
        return function;
    }

    @Override
    public DataTypeList getTypes() {
        // There is always exactly one type, the one the caller gave.
        return DataTypeList.typeList(type);
    }

    @Override
    public boolean isNullable() {
        // This is the caller's flag; the arguments' nullability is not consulted.
        return nullable;
    }

    @Override
    List<?> parts() {
        // The function object takes part in equality through its own equals, which for a lambda is
        // identity. Two nodes made from separately created lambdas are therefore unequal.
        return Arrays.asList(type, nullable, arguments, function);
    }
}
