package com._1c.dmf.model.migration;

import com._1c.dmf.sql.SqlOperator;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * DML the execute stage runs last, in list order. Revert does not undo it, so it should touch only new
 * tables and columns.
 */
public class DataModification {

	private final ImmutableList<SqlOperator> operators;

	public static DataModification dataModification(List<SqlOperator> operators) {
		return new DataModification(ImmutableList.copyOf(operators));
	}

	private DataModification(ImmutableList<SqlOperator> operators) {
		this.operators = operators;
	}

	public List<SqlOperator> getOperators() {
		return operators;
	}
}
