// Stand-in for the maker's FIX message library: the QuoteStatusReport message.
package se.fennevik.fix.messages;

import java.math.BigDecimal;
import java.util.List;

import se.fennevik.fix.messages.enumeration.FixEnum;
import se.fennevik.fix.messages.enumeration.QuoteStatus;

public class QuoteStatusReport extends StandardHeader {

	private String SnapshotID;
	private String QuoteID;
	private String QuoteMsgID;
	private String OrigQuoteMsgID;
	private String SecurityID;
	private List<Party> PartyIDs;
	private Integer QuoteStatus;
	private Integer QuoteRejectReason;
	private String Text;
	private Integer LastRptRequested;
	private BigDecimal BidPx;
	private Long BidSize;
	private Long LeavesBidSize;
	private BigDecimal OfferPx;
	private Long OfferSize;
	private Long LeavesOfferSize;
	private Long TransactTime;

	public String getSnapshotID() {
		return SnapshotID;
	}

	public void setSnapshotID(String snapshotID) {
		SnapshotID = snapshotID;
	}

	public String getQuoteID() {
		return QuoteID;
	}

	public void setQuoteID(String quoteID) {
		QuoteID = quoteID;
	}

	public String getQuoteMsgID() {
		return QuoteMsgID;
	}

	public void setQuoteMsgID(String quoteMsgID) {
		QuoteMsgID = quoteMsgID;
	}

	public String getOrigQuoteMsgID() {
		return OrigQuoteMsgID;
	}

	public void setOrigQuoteMsgID(String origQuoteMsgID) {
		OrigQuoteMsgID = origQuoteMsgID;
	}

	public String getSecurityID() {
		return SecurityID;
	}

	public void setSecurityID(String securityID) {
		SecurityID = securityID;
	}

	public List<Party> getPartyIDs() {
		return PartyIDs;
	}

	public void setPartyIDs(List<Party> partyIDs) {
		PartyIDs = partyIDs;
	}

	public QuoteStatus getQuoteStatus() {
		return FixEnum.byValue(QuoteStatus.class, QuoteStatus);
	}

	public void setQuoteStatus(QuoteStatus quoteStatus) {
		QuoteStatus = FixEnum.valueOf(quoteStatus);
	}

	public Integer getQuoteRejectReasonValue() {
		return QuoteRejectReason;
	}

	public void setQuoteRejectReasonValue(Integer quoteRejectReason) {
		QuoteRejectReason = quoteRejectReason;
	}

	public String getText() {
		return Text;
	}

	public void setText(String text) {
		Text = text;
	}

	public Integer getLastRptRequestedValue() {
		return LastRptRequested;
	}

	public void setLastRptRequestedValue(Integer lastRptRequested) {
		LastRptRequested = lastRptRequested;
	}

	public BigDecimal getBidPx() {
		return BidPx;
	}

	public void setBidPx(BigDecimal bidPx) {
		BidPx = bidPx;
	}

	public Long getBidSize() {
		return BidSize;
	}

	public void setBidSize(Long bidSize) {
		BidSize = bidSize;
	}

	public Long getLeavesBidSize() {
		return LeavesBidSize;
	}

	public void setLeavesBidSize(Long leavesBidSize) {
		LeavesBidSize = leavesBidSize;
	}

	public BigDecimal getOfferPx() {
		return OfferPx;
	}

	public void setOfferPx(BigDecimal offerPx) {
		OfferPx = offerPx;
	}

	public Long getOfferSize() {
		return OfferSize;
	}

	public void setOfferSize(Long offerSize) {
		OfferSize = offerSize;
	}

	public Long getLeavesOfferSize() {
		return LeavesOfferSize;
	}

	public void setLeavesOfferSize(Long leavesOfferSize) {
		LeavesOfferSize = leavesOfferSize;
	}

	public Long getTransactTime() {
		return TransactTime;
	}

	public void setTransactTime(Long transactTime) {
		TransactTime = transactTime;
	}
}
