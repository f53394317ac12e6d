/*
 * Pairs a JDBC ResultSet with the execution time measured for its query; both are fixed at
 * construction.
 */
package se.fennevik.util.db;

import java.sql.ResultSet;

public final class QueryResult {
	private final ResultSet resultSet;
	private final long executionTime;

	public QueryResult(ResultSet resultSet, long executionTime) {
		this.resultSet = resultSet;
		this.executionTime = executionTime;
	}

	public ResultSet getResultSet() {
		return resultSet;
	}

	public long getExecutionTime() {
		return executionTime;
	}
}
