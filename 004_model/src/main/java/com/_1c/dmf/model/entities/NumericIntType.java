package com._1c.dmf.model.entities;

/**
 * Integer storage of a numeric type. The code base names no such storage, so no numeric type of
 * this model has one and {@link DataType#getNumericIntType()} answers null.
 */
public enum NumericIntType {
}
