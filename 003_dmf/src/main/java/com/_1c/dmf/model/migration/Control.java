/*
 * Holds the control section of a migration model as an immutable list of control items. Each item
 * pairs a ControlStaticInfo with the Source whose rows it reads and the functions that turn a row
 * into reported values. The factories copy the caller's lists into ImmutableList, and the
 * constructor rejects a null static info or source.
 */
package com._1c.dmf.model.migration;

import com._1c.dmf.model.ControlStaticInfo;
import com._1c.dmf.source.IRow;
import com._1c.dmf.source.Source;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Function;

/**
 * Controls: each item reads its source, and every row it yields is a finding.
 */
public class Control {

	private final ImmutableList<ControlItem> controlItems;

	public static Control control(List<ControlItem> controlItems) {
		return new Control(ImmutableList.copyOf(controlItems));
	}

	private Control(ImmutableList<ControlItem> controlItems) {
		this.controlItems = controlItems;
	}

	public List<ControlItem> getControlItems() {
		return controlItems;
	}

	/**
	 * One control: its static info, the source of its findings and the columns reported for each finding.
	 */
	public static class ControlItem {

		private final ControlStaticInfo controlStaticInfo;
		private final Source controlSource;
		/**
		 * One function per reported column. Each takes a row of the control source and returns the
		 * value reported for it, in list order; MigratorTest reads the id this way and gets [[-1]]
		 * for one finding.
		 */
		private final ImmutableList<Function<IRow, Object>> controlColumns;

		public static ControlItem controlItem(ControlStaticInfo controlStaticInfo, Source controlSource,
				List<Function<IRow, Object>> controlColumns) {
			// Copying rejects a null list or a null function; an empty list is accepted.
			return new ControlItem(controlStaticInfo, controlSource, ImmutableList.copyOf(controlColumns));
		}

		private ControlItem(ControlStaticInfo controlStaticInfo, Source controlSource,
				ImmutableList<Function<IRow, Object>> controlColumns) {
			this.controlStaticInfo = Preconditions.checkNotNull(controlStaticInfo, "controlStaticInfo must not be null");
			this.controlSource = Preconditions.checkNotNull(controlSource, "controlSource must not be null");
			this.controlColumns = controlColumns;
		}

		public ControlStaticInfo getControlStaticInfo() {
			return controlStaticInfo;
		}

		public Source getControlSource() {
			return controlSource;
		}

		public List<Function<IRow, Object>> getControlColumns() {
			return controlColumns;
		}
	}
}
