package com._1c.dmf.model.expressions;

import com._1c.dmf.model.entities.DataTypeList;

import java.util.Collections;
import java.util.List;

/**
 * A scalar expression of the model. Every node knows the types of its value and whether it can
 * be null. Nodes are immutable, and two nodes of one class with equal children and settings are
 * equal.
 */
public abstract class Expression {

    public abstract DataTypeList getTypes();

    public abstract boolean isNullable();

    /**
     * The node's children and settings in a fixed order; equals, hashCode and toString use them.
     * A node without any has none.
     */
    List<?> parts() {
        return Collections.emptyList();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o != null && o.getClass() == getClass() && parts().equals(((Expression) o).parts());
    }

    @Override
    public int hashCode() {
        return 31 * getClass().hashCode() + parts().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + parts();
    }
}
