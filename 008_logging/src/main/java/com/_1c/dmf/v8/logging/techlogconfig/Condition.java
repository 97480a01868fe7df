package com._1c.dmf.v8.logging.techlogconfig;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * Класс-обертка для условия, описывающего события {@link Event}. Условие состоит из типа условия {@link ConditionType},
 * свойства с тех. лога, с которым должно быть сравнение и значения-аргумента. Поскольку в 1С имеется два типа для
 * использования в сравнении, текстовый и числовой, то и значение аргумента может быть либо строкового типа, либо
 * целого.
 * <p>
 * Всего существует 7 условий сравнения: {@code <,<=,>,>=,=,<>,like} (см. {@link ConditionType})
 */
public class Condition {
    private final ConditionType conditionType;
    private final String property;

    /**
     * Int conditions have a null stringValue. String conditions have intValue 0.
     */
    private final String stringValue;
    private final int intValue;

    public static Condition condition(ConditionType conditionType, String property, int intValue) {
        return new Condition(conditionType, property, null, intValue);
    }

    /**
     * stringValue is not checked for null here.
     */
    public static Condition condition(ConditionType conditionType, String property, String stringValue) {
        return new Condition(conditionType, property, stringValue, 0);
    }

    /**
     * Private, so every instance comes from one of the two factories.
     */
    private Condition(ConditionType conditionType, String property, @Nullable String stringValue, int intValue) {
        Preconditions.checkNotNull(conditionType, "conditionType must not be null");
        Preconditions.checkNotNull(property, "property must not be null");

        this.conditionType = conditionType;
        this.property = property;
        this.stringValue = stringValue;
        this.intValue = intValue;
    }

    public ConditionType getType() {
        return conditionType;
    }

    public String getProperty() {
        return property;
    }

    /**
     * Null for conditions created with an int value.
     */
    public String getStringValue() {
        return stringValue;
    }

    public int getIntValue() {
        return intValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Condition)) {
            return false;
        }

        Condition condition = (Condition) o;

        // Equality uses all four fields, so a string condition and an int condition never compare
        // equal.
        if (intValue != condition.intValue) {
            return false;
        }
        if (conditionType != condition.conditionType) {
            return false;
        }
        if (!property.equals(condition.property)) {
            return false;
        }
        return stringValue != null ? stringValue.equals(condition.stringValue) : condition.stringValue == null;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals; change both together.
        int result = conditionType.hashCode();
        result = 31 * result + property.hashCode();
        result = 31 * result + (stringValue != null ? stringValue.hashCode() : 0);
        result = 31 * result + intValue;
        return result;
    }
}
