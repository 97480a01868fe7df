/*
 * Holds the three values that identify a control check (control code, metadata object code and
 * metadata object id) as an immutable value. Instances come only from staticInfo, which rejects
 * any null part with a NullPointerException. Equality and hashing use all three values, so
 * instances can serve as map or set keys.
 */
package com._1c.dmf.model;

import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.UUID;

/**
 * What a control is about: the control's code and the metadata object it checks.
 */
public final class ControlStaticInfo {

	private final String controlCode;
	private final String mdObjectCode;
	private final UUID mdObjectId;

	public static ControlStaticInfo staticInfo(String controlCode, String mdObjectCode, UUID mdObjectId) {
		return new ControlStaticInfo(controlCode, mdObjectCode, mdObjectId);
	}

	private ControlStaticInfo(String controlCode, String mdObjectCode, UUID mdObjectId) {
		Preconditions.checkNotNull(controlCode, "controlCode must not be null");
		Preconditions.checkNotNull(mdObjectCode, "mdObjectCode must not be null");
		Preconditions.checkNotNull(mdObjectId, "mdObjectId must not be null");
		this.controlCode = controlCode;
		this.mdObjectCode = mdObjectCode;
		this.mdObjectId = mdObjectId;
	}

	public String getControlCode() {
		return controlCode;
	}

	public String getMdObjectCode() {
		return mdObjectCode;
	}

	public UUID getMdObjectId() {
		return mdObjectId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The instanceof test also returns false for null, and because the class is final no
		// subclass can make equality asymmetric.
		if (!(o instanceof ControlStaticInfo)) return false;

		ControlStaticInfo that = (ControlStaticInfo) o;

		// Plain equals calls are enough here, since the constructor guarantees that no field is
		// null.
		return controlCode.equals(that.controlCode) && mdObjectCode.equals(that.mdObjectCode)
				&& mdObjectId.equals(that.mdObjectId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(controlCode, mdObjectCode, mdObjectId);
	}

	@Override
	public String toString() {
		return controlCode + " (" + mdObjectCode + ", " + mdObjectId + ")";
	}
}
