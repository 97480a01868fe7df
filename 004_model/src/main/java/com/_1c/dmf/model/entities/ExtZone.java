package com._1c.dmf.model.entities;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.UUID;

/**
 * Where a local entity lives: its locality and the value of each separator that marks it.
 */
public final class ExtZone {

	private final long localityId;
	private final ImmutableMap<UUID, String> separatorValues;

	private ExtZone(long localityId, ImmutableMap<UUID, String> separatorValues) {
		this.localityId = localityId;
		this.separatorValues = separatorValues;
	}

	public static ExtZone extZone(long localityId, Map<UUID, String> separatorValues) {
		return new ExtZone(localityId, ImmutableMap.copyOf(separatorValues));
	}

	public long getLocalityId() {
		return localityId;
	}

	public Map<UUID, String> getSeparatorValues() {
		return separatorValues;
	}
}
