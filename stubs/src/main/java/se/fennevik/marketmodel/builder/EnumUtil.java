// Stand-in for the maker's market model library: mapping between FIX field values and model enums.
package se.fennevik.marketmodel.builder;

import se.fennevik.fix.messages.enumeration.OrdStatus;
import se.fennevik.fix.messages.enumeration.QuoteStatus;
import se.fennevik.fix.messages.enumeration.SecurityTradingStatus;
import se.fennevik.fix.messages.enumeration.TradSesStatus;
import se.fennevik.marketmodel.HaltReason;
import se.fennevik.marketmodel.OrderStatus;
import se.fennevik.marketmodel.Side;
import se.fennevik.marketmodel.TradingPhase;

/**
 * Each mapping gives null for a null (absent) value or one without a model counterpart.
 */
public class EnumUtil {

	public static OrderStatus orderStatusFromFix(OrdStatus s) {
		if (s == null) {
			return null;
		}
		switch (s) {
		case New:
			return OrderStatus.NEW;
		case PartiallyFilled:
			return OrderStatus.PARTIALLY_FILLED;
		case Filled:
			return OrderStatus.FILLED;
		case Canceled:
			return OrderStatus.CANCELED;
		case Rejected:
			return OrderStatus.REJECTED;
		case Suspended:
			return OrderStatus.SUSPENDED;
		case Expired:
			return OrderStatus.EXPIRED;
		default:
			return null;
		}
	}

	public static TradingPhase tradingPhaseFromFixTradSesStat(TradSesStatus s) {
		if (s == null) {
			return null;
		}
		switch (s) {
		case PreOpen:
			return TradingPhase.PRE_OPEN;
		case Open:
			return TradingPhase.OPEN;
		case PreClose:
			return TradingPhase.PRE_CLOSE;
		case Closed:
			return TradingPhase.CLOSED;
		case Halted:
			return TradingPhase.HALTED;
		default:
			return null;
		}
	}

	public static TradingPhase tradingPhaseFromFixSecTradingStatus(SecurityTradingStatus s) {
		if (s == null) {
			return null;
		}
		switch (s) {
		case PreOpen:
			return TradingPhase.PRE_OPEN;
		case ReadyToTrade:
		case Resume:
			return TradingPhase.OPEN;
		case NotAvailableForTrading:
			return TradingPhase.CLOSED;
		case TradingHalt:
			return TradingPhase.HALTED;
		default:
			return null;
		}
	}

	/**
	 * FIX HaltReason (327): 0 news dissemination, 1 order influx, 2 order imbalance, 3 additional
	 * information, 4 news pending, 5 equipment changed.
	 */
	public static HaltReason haltReasonFromFix(Integer value) {
		HaltReason[] reasons = HaltReason.values();
		return value != null && value >= 0 && value < reasons.length ? reasons[value] : null;
	}

	/**
	 * FIX Side (54): '1' buy, '2' sell.
	 */
	public static Side sideFromFix(Integer value) {
		if (value == null) {
			return null;
		}
		switch (value.intValue()) {
		case '1':
			return Side.BUY;
		case '2':
			return Side.SELL;
		default:
			return null;
		}
	}

	public static Integer sideToFix(Side side) {
		return side == null ? null : Integer.valueOf(side == Side.BUY ? '1' : '2');
	}

	/**
	 * Rejected has no model status: a rejected quote never reaches the model. CanceledAll is the
	 * cancel of this quote among all.
	 */
	public static se.fennevik.marketmodel.QuoteStatus quoteStatusFromFix(QuoteStatus s) {
		if (s == null) {
			return null;
		}
		switch (s) {
		case Accepted:
			return se.fennevik.marketmodel.QuoteStatus.ACCEPTED;
		case Traded:
			return se.fennevik.marketmodel.QuoteStatus.TRADED;
		case TradedAndRemoved:
			return se.fennevik.marketmodel.QuoteStatus.TRADED_AND_REMOVED;
		case Canceled:
		case CanceledAll:
			return se.fennevik.marketmodel.QuoteStatus.CANCELED;
		case RemovedFromMarket:
			return se.fennevik.marketmodel.QuoteStatus.REMOVED_FROM_MARKET;
		case Expired:
			return se.fennevik.marketmodel.QuoteStatus.EXPIRED;
		case Query:
			return se.fennevik.marketmodel.QuoteStatus.QUERY;
		default:
			return null;
		}
	}
}
