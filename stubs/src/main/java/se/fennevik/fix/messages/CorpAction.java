// Stand-in for the maker's FIX message library: the fields shared by the corporate action messages.
package se.fennevik.fix.messages;

import java.math.BigDecimal;

/**
 * Abstract holder of the fields shared by the corporate action messages; each getter returns what
 * its setter stored, unchecked, so an unset field reads null, and Executed is kept as its raw
 * integer.
 */
public abstract class CorpAction extends StandardHeader {

	private String CorpActionID;
	private String SecurityID;
	private String Description;
	private BigDecimal Dividend;
	private Integer AdjustmentFactorNumerator;
	private Integer AdjustmentFactorDenominator;
	private Long ExecutionTime;
	private Long LastModified;
	private Integer Executed;

	public String getCorpActionID() {
		return CorpActionID;
	}

	public void setCorpActionID(String corpActionID) {
		CorpActionID = corpActionID;
	}

	public String getSecurityID() {
		return SecurityID;
	}

	public void setSecurityID(String securityID) {
		SecurityID = securityID;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public BigDecimal getDividend() {
		return Dividend;
	}

	public void setDividend(BigDecimal dividend) {
		Dividend = dividend;
	}

	public Integer getAdjustmentFactorNumerator() {
		return AdjustmentFactorNumerator;
	}

	public void setAdjustmentFactorNumerator(Integer adjustmentFactorNumerator) {
		AdjustmentFactorNumerator = adjustmentFactorNumerator;
	}

	public Integer getAdjustmentFactorDenominator() {
		return AdjustmentFactorDenominator;
	}

	public void setAdjustmentFactorDenominator(Integer adjustmentFactorDenominator) {
		AdjustmentFactorDenominator = adjustmentFactorDenominator;
	}

	public Long getExecutionTime() {
		return ExecutionTime;
	}

	public void setExecutionTime(Long executionTime) {
		ExecutionTime = executionTime;
	}

	public Long getLastModified() {
		return LastModified;
	}

	public void setLastModified(Long lastModified) {
		LastModified = lastModified;
	}

	public Integer getExecutedValue() {
		return Executed;
	}

	public void setExecutedValue(Integer executed) {
		Executed = executed;
	}
}
