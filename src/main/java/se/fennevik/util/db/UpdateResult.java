/*
 * Pairs an update's int return value with the execution time measured for it; both are set once in
 * the constructor.
 */
package se.fennevik.util.db;

public final class UpdateResult {
	private final int returnValue;
	private final long executionTime;

	public UpdateResult(int returnValue, long executionTime) {
		this.returnValue = returnValue;
		this.executionTime = executionTime;
	}

	public int getReturnValue() {
		return returnValue;
	}

	public long getExecutionTime() {
		return executionTime;
	}
}
