// Stand-in for the maker's market model library: a corporate action on an instrument.
package se.fennevik.marketmodel;

import java.io.Serializable;

public class CorporateAction implements Serializable {

	public enum CorporateActionType {
	}

	private final String orderbookId;
	private String id;
	private String description;
	private CorporateActionType type;
	private int dividend;
	private int adjustmentFactorNumerator;
	private int adjustmentFactorDenominator;
	private long executionTime;
	private long lastModified;
	private boolean executed;
	private int revision;

	/**
	 * @param orderbookId the instrument the action applies to
	 */
	public CorporateAction(String orderbookId) {
		this.orderbookId = orderbookId;
	}

	public CorporateAction(CorporateAction ca) {
		orderbookId = ca.orderbookId;
		id = ca.id;
		description = ca.description;
		type = ca.type;
		dividend = ca.dividend;
		adjustmentFactorNumerator = ca.adjustmentFactorNumerator;
		adjustmentFactorDenominator = ca.adjustmentFactorDenominator;
		executionTime = ca.executionTime;
		lastModified = ca.lastModified;
		executed = ca.executed;
		revision = ca.revision;
	}

	public String getOrderbookId() {
		return orderbookId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public CorporateActionType getType() {
		return type;
	}

	public int getDividend() {
		return dividend;
	}

	public void setDividend(int dividend) {
		this.dividend = dividend;
	}

	public int getAdjustmentFactorNumerator() {
		return adjustmentFactorNumerator;
	}

	public void setAdjustmentFactorNumerator(int adjustmentFactorNumerator) {
		this.adjustmentFactorNumerator = adjustmentFactorNumerator;
	}

	public int getAdjustmentFactorDenominator() {
		return adjustmentFactorDenominator;
	}

	public void setAdjustmentFactorDenominator(int adjustmentFactorDenominator) {
		this.adjustmentFactorDenominator = adjustmentFactorDenominator;
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public boolean isExecuted() {
		return executed;
	}

	public void setExecuted(boolean executed) {
		this.executed = executed;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}
}
