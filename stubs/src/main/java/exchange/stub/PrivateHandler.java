// The exchange stand-in: answers of the private channel's requests (for now the empty snapshots after a reset).
package exchange.stub;

import se.fennevik.fix.messages.ExecutionReport;
import se.fennevik.fix.messages.OrderMassStatusRequest;
import se.fennevik.fix.messages.QuoteStatusReport;
import se.fennevik.fix.messages.QuoteStatusRequest;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.fix.messages.TradeCaptureReport;
import se.fennevik.fix.messages.TradeCaptureReportRequest;
import se.fennevik.fix.messages.enumeration.OrdStatus;
import se.fennevik.fix.messages.enumeration.QuoteStatus;

/**
 * The private requests. For now each snapshot request is answered by an empty snapshot: one
 * dummy message (id "1") flagged last ('Y'), carrying the request id.
 */
public final class PrivateHandler implements Handler {

	private static final String DUMMY_ID = "1";
	private static final int LAST = 'Y';

	@Override
	public boolean handle(Conn conn, StandardHeader msg) {
		if (msg instanceof OrderMassStatusRequest) {
			ExecutionReport er = new ExecutionReport();
			er.setMassStatusReqID(((OrderMassStatusRequest) msg).getMassStatusReqID());
			er.setExecTypeValue((int) 'I');
			er.setOrdStatus(OrdStatus.New);
			er.setOrderID(DUMMY_ID);
			er.setLastRptRequestedValue(LAST);
			conn.send(er);
		} else if (msg instanceof TradeCaptureReportRequest) {
			TradeCaptureReport tcr = new TradeCaptureReport();
			tcr.setTradeRequestID(((TradeCaptureReportRequest) msg).getTradeRequestID());
			tcr.setTradeID(DUMMY_ID);
			tcr.setLastRptRequestedValue(LAST);
			conn.send(tcr);
		} else if (msg instanceof QuoteStatusRequest) {
			QuoteStatusReport qsr = new QuoteStatusReport();
			qsr.setSnapshotID(((QuoteStatusRequest) msg).getQuoteStatusReqID());
			qsr.setQuoteStatus(QuoteStatus.Accepted);
			qsr.setQuoteID(DUMMY_ID);
			qsr.setLastRptRequestedValue(LAST);
			conn.send(qsr);
		} else {
			return false;
		}
		return true;
	}
}
