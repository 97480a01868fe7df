/*
 * Holds the indexes, as NewIndex values, that the execute stage creates. The factory copies the
 * list into an ImmutableList, which keeps model order and rejects null elements.
 */
package com._1c.dmf.model.migration;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The indexes the execute stage creates after the data transfer.
 */
public class IndexCreation {

	private final ImmutableList<NewIndex> newIndexes;

	public static IndexCreation indexCreation(List<NewIndex> newIndexes) {
		return new IndexCreation(ImmutableList.copyOf(newIndexes));
	}

	private IndexCreation(ImmutableList<NewIndex> newIndexes) {
		this.newIndexes = newIndexes;
	}

	public List<NewIndex> getNewIndexes() {
		return newIndexes;
	}
}
