package com._1c.dmf.model.expressions;

import java.util.List;

/**
 * A condition of the model. It is no {@link Expression}: {@link Expressions#toBool} turns a
 * condition into a boolean value and {@link Expressions#isTrue} a boolean value into a condition.
 * Two nodes of one class with equal children are equal.
 */
public abstract class BooleanExpression {

    /**
     * The node's children and settings in a fixed order; equals, hashCode and toString use them.
     */
    abstract List<?> parts();

    @Override
    public boolean equals(Object o) {
        return this == o || o != null && o.getClass() == getClass()
                && parts().equals(((BooleanExpression) o).parts());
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
