/*
 * Maps each 1C platform compatibility mode to an int code and back. Codes rise with the version,
 * so comparing them orders modes by age; from 8.2.16 on, the code reads as the version digits, for
 * example 8.3.10 as 80310. fromValue turns a stored int back into a constant.
 */
package com._1c.dmf.model.entities;

import com._1c.dmf.model.ModelException;
import com.google.common.base.Preconditions;

public enum CompatibilityMode {
	/**
	 * The first three modes use small codes (0, 1, 2) rather than version digits, so each compares
	 * lower than every later mode.
	 */
	NOT_USED_OLD(0),
	VERSION_8_1(1),
	VERSION_8_2_13(2),
	VERSION_8_2_16(80216),
	VERSION_8_3_1(80301),
	VERSION_8_3_2(80302),
	VERSION_8_3_3(80303),
	VERSION_8_3_4(80304),
	VERSION_8_3_5(80305),
	VERSION_8_3_6(80306),
	VERSION_8_3_7(80307),
	VERSION_8_3_8(80308),
	VERSION_8_3_9(80309),
	VERSION_8_3_10(80310),
	VERSION_8_3_11(80311),
	VERSION_8_3_12(80312),
	VERSION_8_3_13(80313),
	VERSION_8_3_14(80314),
	VERSION_8_3_15(80315),
	VERSION_8_3_16(80316),
	VERSION_8_3_17(80317),
	VERSION_8_3_18(80318),
	VERSION_8_3_19(80319),
	VERSION_8_3_20(80320),
	VERSION_8_3_21(80321),
	VERSION_8_3_22(80322),
	VERSION_8_3_23(80323);

	private int value;

	CompatibilityMode(int value) {
		this.value = value;
	}

	/**
	 * True when this mode is the argument's version or newer, e.g. VERSION_8_3_10 (80310) against
	 * VERSION_8_3_5 (80305). Throws IllegalStateException when called on NOT_USED_OLD.
	 */
	public boolean checkCompatibility(CompatibilityMode mode) {
		Preconditions.checkState(!equals(NOT_USED_OLD), "Compatibility mode %s must not be used", this);
		return value >= mode.value;
	}

	/**
	 * Scans every constant and returns the one with an equal code, so 80305 gives VERSION_8_3_5. A
	 * code that no constant carries throws ModelException rather than returning null.
	 */
	public static CompatibilityMode fromValue(int value) {
		for (CompatibilityMode mode : values()) {
			if (mode.value == value) {
				return mode;
			}
		}
		throw new ModelException(IMessagesList.Messages.unknown_value(value));
	}
}
