/*
 * Holds one control: a query, its static info and a flag marking it critical. All three are fixed
 * at construction, and the info and query must not be null.
 */
package com._1c.dmf.model.changes;

import com._1c.dmf.model.ControlStaticInfo;
import com._1c.dmf.model.query.Query;
import com.google.common.base.Preconditions;

public class Control
{
	private final boolean critical;
	private final ControlStaticInfo controlStaticInfo;
	private final Query controlQuery;

	public static Control control(boolean critical, ControlStaticInfo controlStaticInfo, Query controlQuery)
	{
		return new Control(critical, controlStaticInfo, controlQuery);
	}

	private Control(boolean critical, ControlStaticInfo controlStaticInfo, Query controlQuery)
	{
		Preconditions.checkNotNull(controlStaticInfo, "controlStaticInfo must not be null");
		Preconditions.checkNotNull(controlQuery, "controlQuery must not be null");
		this.critical = critical;
		this.controlStaticInfo = controlStaticInfo;
		this.controlQuery = controlQuery;
	}

	public ControlStaticInfo getControlStaticInfo()
	{
		return controlStaticInfo;
	}

	public Query getControlQuery()
	{
		return controlQuery;
	}

	@Override
	public String toString()
	{
		// The critical flag is left out, so a critical and a non-critical control with the same
		// info and query print the same.
		return "control(" + controlStaticInfo + ", " + controlQuery + ")";
	}

	public boolean isCritical()
	{
		return critical;
	}
}
