/*
 * Narrows an operand to the data type kinds in a set. getTypes keeps only the operand's types of
 * those kinds. A value of any other kind becomes null, so the result is always reported as
 * nullable.
 */
package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeKind;
import com._1c.dmf.model.entities.DataTypeList;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The value where it is of one of the given kinds, else null.
 */
public final class ReduceToTypesExpression extends Expression {

    private final Expression operand;
    /**
     * The kinds to keep; the set is held as given and only read through contains.
     */
    private final ImmutableSet<DataTypeKind> typeKinds;

    ReduceToTypesExpression(Expression operand, ImmutableSet<DataTypeKind> typeKinds) {
        Preconditions.checkNotNull(operand, "operand must not be null");
        Preconditions.checkNotNull(typeKinds, "typeKinds must not be null");
        this.operand = operand;
        this.typeKinds = typeKinds;
    }

    public Expression getOperand() {
        return operand;
    }

    public ImmutableSet<DataTypeKind> getTypeKinds() {
        return typeKinds;
    }

    @Override
    public DataTypeList getTypes() {
        // If the operand may be a number, a string or a date and the set holds only the number
        // kind, just the number type is kept; the order of the remaining types is the operand's.
        return DataTypeList.typeList(operand.getTypes().stream()
                .filter(type -> typeKinds.contains(type.getKind())).collect(Collectors.toList()));
    }

    @Override
    public boolean isNullable() {
        // True even for a non-null operand, since a value of a dropped kind yields null.
        return true;
    }

    @Override
    List<?> parts() {
        // Both the operand and the kind set are listed, so two narrowings of one operand to
        // different kinds give different parts.
        return Arrays.asList(operand, typeKinds);
    }
}
