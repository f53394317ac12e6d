/*
 * Reads fields of incoming FIX messages and turns them into the client's own enums and flags.
 * Constant codes are compared with raw field values, and many of them are character codes, such as
 * 89 for 'Y'. The isRejected overloads each test one message type's own result field. Lookup maps,
 * built once at class load, turn integer keys into UpdateOp, TradeReportType,
 * TradeReportTransType, TradeHandlingInstr and ExecutionType. extractUpdateOp joins two of these:
 * it reads the execution type through the ExecutionType map and the order status through
 * getOrderStatusOp to pick the UpdateOp for an execution report.
 */
package se.fennevik.cf.fms.common;

import java.util.Map;

import se.fennevik.cf.util.EnumMapper;
import se.fennevik.fix.messages.CorporateActionReport;
import se.fennevik.fix.messages.ExecutionReport;
import se.fennevik.fix.messages.ExternalPriceDefinitionReport;
import se.fennevik.fix.messages.ExternalPriceReport;
import se.fennevik.fix.messages.FullCorporateActionUpdateReport;
import se.fennevik.fix.messages.FullMarketDefinitionUpdateResponse;
import se.fennevik.fix.messages.FullSecurityDefinition;
import se.fennevik.fix.messages.OrderAdminUpdateReport;
import se.fennevik.fix.messages.QuoteAdminDeleteReport;
import se.fennevik.fix.messages.QuoteStatusReport;
import se.fennevik.fix.messages.SecurityDefinitionUpdateReport;
import se.fennevik.fix.messages.SecurityList;
import se.fennevik.fix.messages.SecurityStat;
import se.fennevik.fix.messages.TradeAdminDeleteReport;
import se.fennevik.fix.messages.TradeCaptureReport;
import se.fennevik.fix.messages.TradeCaptureReportAck;
import se.fennevik.fix.messages.TraderGroupUpdateResponse;
import se.fennevik.fix.messages.TradingSessionEventUpdateResponse;
import se.fennevik.fix.messages.UserUpdateResponse;
import se.fennevik.fix.messages.enumeration.ActionResult;
import se.fennevik.fix.messages.enumeration.AdminActionStatus;
import se.fennevik.fix.messages.enumeration.QuoteStatus;
import se.fennevik.fix.messages.enumeration.SecurityMoveIndicator;
import se.fennevik.fix.messages.enumeration.SecurityRequestResult;
import se.fennevik.fix.messages.enumeration.SecurityResponseType;
import se.fennevik.fix.messages.enumeration.SecurityTradingStatus;
import se.fennevik.fix.messages.enumeration.TradSesStatus;
import se.fennevik.fix.messages.enumeration.UpdateAction;
import se.fennevik.marketmodel.builder.EnumUtil;

/**
 * Static constants/enums/methods for FIX fields
 */
public class FIXField  {

	/**
	 * Codes only mean something within their own field, so equal values such as the three zeros,
	 * or 89 for both last report and yes, do not clash.
	 */
	public static final int CODE_SUCCEDED_RESPONSE = 0;
	public static final int CODE_REQUEST_ALL_TRADES = 0;
	public static final int CODE_ADMIN_ACTION_REJECT = 0;
	public static final int CODE_SECURITY_REQUEST_RESULT_REJECT = 1;
	public static final int CODE_SECURITY_RESPONSE_TYPE_REJECT = 5;
	public static final int CODE_TRADING_SESSION_STATUS_REJECT = 6;
	public static final int CODE_QUOTE_STATUS_REJECT = 5;
	public static final int CODE_MASS_STATUS_ALL_ORDERS = 7;
	public static final int CODE_SECURITY_STATUS_REJECTED = 20;
	public static final int CODE_REJECT_REASON_OTHER = 99;
	public static final int CODE_SNAPSHOT = 48;//'0';
	public static final int CODE_TWO_PARTY_TRADE_REPORT = 50;//'2'; // MatchType
	public static final int CODE_LAST_REPORT = 89;//'Y';
	public static final int CODE_ORDER_STATUS = 73;//'I';
	public static final int CODE_MARKETPLACE_ASSIGNED = 77;//'M';
	public static final int CODE_YES = 89;//'Y';

	/**
	 * A missing field counts as not last. Only the exact code 89 returns true.
	 */
	public static boolean isLast(Integer lastReport) {
		return lastReport != null ? lastReport == CODE_LAST_REPORT : false;
	}

	public static boolean isOrderStatus(ExecutionReport msg) {
		// Compares the raw exec type with 73, the character code of 'I'. This is the same key that
		// ExecutionType.OrderStatus carries.
		return msg.getExecTypeValue() == CODE_ORDER_STATUS;
	}

	public static boolean isTwoPartyManulTrade(TradeCaptureReport msg) {
		Integer matchType = msg.getMatchTypeValue();
		// Only a present MatchType equal to 50 ('2') counts. A null match type returns false.
		return matchType != null && matchType.intValue() == CODE_TWO_PARTY_TRADE_REPORT;
	}

	public static boolean isRejected(TradeCaptureReportAck msg) {
		Integer reason = msg.getTradeReportRejectReasonValue();
		// A null reason means no rejection. Any present reason other than 0, such as 99, means the
		// report was rejected.
		return reason != null && reason.intValue() != CODE_SUCCEDED_RESPONSE;
	}

	public static boolean isRejected(FullMarketDefinitionUpdateResponse msg) {
		return msg.getMarketUpdateAction() == UpdateAction.Reject;
	}

	public static boolean isRejected(se.fennevik.fix.messages.TradingSession msg) {
		return msg.getTradSesStatus() == TradSesStatus.RequestRejected;
	}

	public static boolean isRejected(FullSecurityDefinition msg) {
		SecurityResponseType val = msg.getSecurityResponseType();
		return val != null && val == SecurityResponseType.RejectSecurityProposal;
	}

	public static boolean isRejected(TradingSessionEventUpdateResponse msg) {
		// Here a null action result counts as rejected, because null differs from Succeeded. The
		// corporate action and external price overloads below treat null as not rejected.
		return msg.getTradingSessionEventActionResult() != ActionResult.Succeeded;
	}

	public static boolean isRejected(TraderGroupUpdateResponse msg) {
		return msg.getTraderGroupActionResult() != ActionResult.Succeeded;
	}

	public static boolean isRejected(UserUpdateResponse msg) {
		return msg.getUserActionResult() != ActionResult.Succeeded;
	}

	public static boolean isRejected(CorporateActionReport msg) {
		ActionResult val = msg.getCorpActionResult();
		// A missing result counts as not rejected. Any other result that is not Succeeded counts
		// as rejected.
		return val != null && val != ActionResult.Succeeded;
	}

	public static boolean isRejected(FullCorporateActionUpdateReport msg) {
		ActionResult val = msg.getCorpActionResult();
		return val != null && val != ActionResult.Succeeded;
	}

	public static boolean isRejected(ExternalPriceReport msg) {
		ActionResult val = msg.getActionResult();
		return val != null && val != ActionResult.Succeeded;
	}

	public static boolean isRejected(ExternalPriceDefinitionReport msg) {
		ActionResult val = msg.getActionResult();
		return val != null && val != ActionResult.Succeeded;
	}

	public static boolean isRejected(SecurityStat msg) {
		SecurityTradingStatus val = msg.getSecurityTradingStatus();
		return val != null && val == SecurityTradingStatus.RequestReject;
	}

	public static boolean isRejected(OrderAdminUpdateReport msg) {
		// Only Failed counts as a rejection. Any other admin status, including null, does not.
		return msg.getAdminActionStatus() == AdminActionStatus.Failed;
	}

	public static boolean isRejected(TradeAdminDeleteReport msg) {
		return msg.getAdminActionStatus() == AdminActionStatus.Failed;
	}

	public static boolean isRejected(QuoteAdminDeleteReport msg) {
		return msg.getAdminActionStatus() == AdminActionStatus.Failed;
	}

	public static boolean isRejected(SecurityList msg) {
		SecurityRequestResult val = msg.getSecurityRequestResult();
		// Only InvalidOrUnsupportedRequest counts as rejected. Other request results, and null, do
		// not.
		return val != null && val == SecurityRequestResult.InvalidOrUnsupportedRequest;
	}

	public static boolean isRejected(QuoteStatusReport msg) {
		return msg.getQuoteStatus() == QuoteStatus.Rejected;
	}

	public static OrderUpdateOp toOrderUpdateOp(AdminActionStatus adminActionStatus) {
		// Deleted maps to CANCEL, Suspended to SUSPEND and Activated to ACTIVATE. Any other status
		// returns null, so callers must handle the case of no operation.
		switch (adminActionStatus) {
		case Deleted:
			return OrderUpdateOp.CANCEL;
		case Suspended:
			return OrderUpdateOp.SUSPEND;
		case Activated:
			return OrderUpdateOp.ACTIVATE;
		default:
			return null;
		}
	}

	/**
	 * Built once when the class loads from every UpdateOp constant. Lookups go through
	 * EnumMapper.valueOf, as do those of the maps below.
	 */
	private static final Map<Integer, UpdateOp> updateOps = EnumMapper.createMap(UpdateOp.values());

	public static UpdateOp toUpdateOp(Integer value) {
		return EnumMapper.valueOf(updateOps, value);
	}

	private static final Map<Integer, TradeReportType> reportTypes = EnumMapper.createMap(TradeReportType.values());

	public static TradeReportType toTradeReportType(Integer value) {
		return EnumMapper.valueOf(reportTypes, value);
	}

	private static final Map<Integer, TradeReportTransType> reportTransTypes = EnumMapper.createMap(TradeReportTransType.values());

	public static TradeReportTransType toTradeReportTransType(Integer value) {
		return EnumMapper.valueOf(reportTransTypes, value);
	}

	private static final Map<Integer, TradeHandlingInstr> handlingInstrs = EnumMapper.createMap(TradeHandlingInstr.values());

	public static TradeHandlingInstr toTradeHandlingInstr(Integer value) {
		return EnumMapper.valueOf(handlingInstrs, value);
	}

	private static final Map<Integer, ExecutionType> execTypes = EnumMapper.createMap(ExecutionType.values());

	public static ExecutionType toExecutionType(Integer value) {
		return EnumMapper.valueOf(execTypes, value);
	}
	
	/**
	 * Null, or any indicator other than Yes, returns false.
	 */
	public static boolean getMoveIndicator(SecurityDefinitionUpdateReport msg) {
		SecurityMoveIndicator move = msg.getSecurityMoveIndicator();
		return move != null && move == SecurityMoveIndicator.Yes;
	}

	public static UpdateOp extractUpdateOp(ExecutionReport msg) {
		// The order status op is worked out first because most execution types either pass it
		// through or test it.
		UpdateOp orderStatOp = getOrderStatusOp(msg);
		// For example, a Trade report on a PARTIALLY_FILLED order gives MODIFY. A Trade on an
		// order in any status outside NEW, PARTIALLY_FILLED and SUSPENDED gives DELETE.
		switch (toExecutionType(msg.getExecTypeValue())) {
		case Trade:
		case Replaced:
			return orderStatOp;
		case New:
			// New normally adds the order. If the status already maps to DELETE, the result is
			// DELETE instead, so this case never yields MODIFY.
			return orderStatOp == UpdateOp.DELETE ? UpdateOp.DELETE : UpdateOp.ADD;
		case Canceled:
		case Stopped:
		case Expired:
		case Suspended:
			// Delete for closed orders, Modify for active orders
			return orderStatOp;
		case OrderStatus:
			// Order status reports always give ADD, whatever the order's status.
			return UpdateOp.ADD;
		// Rejected, and any other execution type not listed above, gives null.
		default:
			return null;
		}
	}

	/**
	 * NEW, PARTIALLY_FILLED and SUSPENDED orders give MODIFY. Every other status gives DELETE.
	 */
	private static UpdateOp getOrderStatusOp(ExecutionReport msg) {
		// TODO stop cheating with enums, map to orderStatusState or something
		switch (EnumUtil.orderStatusFromFix(msg.getOrdStatus())) {
		case NEW:
		case PARTIALLY_FILLED:
		case SUSPENDED:
			return UpdateOp.MODIFY;
		default:
			return UpdateOp.DELETE;
		}
	}

}
