/*
 * Keeps a trader's private view of orders, trades and quotes, built from incoming FIX messages and
 * persisted through save and load. Execution reports update the orders map through WrapUtil. Trade
 * capture reports and their acks are routed by trade handling instruction into three maps:
 * confirmed market-place trades, initiator-side reports and acceptor-side reports. Each trade
 * change comes back as a TradeAction so the caller can tell its listeners. Quote messages are
 * delegated to a QuoteModel. Order and trade methods synchronize on the model and return copies,
 * and save and load must walk the fields in the same order.
 */
package se.fennevik.cf.fms.service;

import static se.fennevik.cf.fms.service.PrivateTradeWrap.TradeRelation.ACCEPTOR;
import static se.fennevik.cf.fms.service.PrivateTradeWrap.TradeRelation.INITIATOR;
import static se.fennevik.cf.fms.service.PrivateTradeWrap.TradeRelation.MARKETPLACE;
import static se.fennevik.marketmodel.builder.PrivateTradeBuilder.TradeSource.MARKET_PLACE;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.cf.fms.common.ExecutionType;
import se.fennevik.cf.fms.common.FIXField;
import se.fennevik.cf.fms.common.TradeHandlingInstr;
import se.fennevik.cf.fms.common.TradeReportTransType;
import se.fennevik.cf.fms.common.TradeReportType;
import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.fix.messages.ExecutionReport;
import se.fennevik.fix.messages.Quote;
import se.fennevik.fix.messages.QuoteCancel;
import se.fennevik.fix.messages.QuoteStatusReport;
import se.fennevik.fix.messages.TradeCaptureReport;
import se.fennevik.fix.messages.TradeCaptureReportAck;
import se.fennevik.fix.messages.enumeration.QuoteCancelType;
import se.fennevik.marketmodel.PrivateTrade;
import se.fennevik.marketmodel.PrivateTrade.TradeSide;
import se.fennevik.marketmodel.builder.PrivateTradeBuilder;

public class TraderModel extends ExchangeModel {

	private static final long serialVersionUID = 2L;
	private static final Logger log = LoggerFactory.getLogger(TraderModel.class.getName());

	/**
	 * Keyed by the order ID of the ExecutionReport that created the wrap (see updateOrder).
	 */
	private Map<String, PrivateOrderWrap> orders = new ConcurrentHashMap<>();

	/**
	 * Trades reached through a TradeConfirmation, held with the MARKETPLACE relation; the CANCEL
	 * branch of the private updateTrade tests for this exact map by reference.
	 */
	private Map<String, PrivateTradeWrap> trades = new ConcurrentHashMap<>();
	/**
	 * Keyed by trade report ID when created from an ack, and by trade ID when created from a
	 * capture report or re-keyed by an alleged report.
	 */
	private Map<String, PrivateTradeWrap> initiatorTrades = new ConcurrentHashMap<>();
	private Map<String, PrivateTradeWrap> acceptorTrades = new ConcurrentHashMap<>();
	/**
	 * Request IDs registered by addTwoPartyInitiatorTrade; a later TradeConfirmation whose ref ID
	 * matches consumes the entry and tags its ADD action with that ID.
	 */
	private Set<String> twoPartyInitiatorIDs = new CopyOnWriteArraySet<>();

	/**
	 * Final and loaded in place, unlike twoPartyInitiatorIDs, which load replaces with the
	 * deserialized set.
	 */
	private final QuoteModel quoteModel = new QuoteModel();

	@Override
	void save(ObjectOutputStream os) throws IOException {
		// The write order here must match the read order in load exactly, superclass state first;
		// adding a field means changing both methods together.
		super.save(os);
		save(orders, os);
		save(trades, os);
		save(initiatorTrades, os);
		save(acceptorTrades, os);
		os.writeObject(twoPartyInitiatorIDs);
		quoteModel.save(os);
	}

	@SuppressWarnings("unchecked")
	@Override
	void load(ObjectInputStream is) throws IOException, ClassNotFoundException {
		super.load(is);
		load(orders, is);
		load(trades, is);
		load(initiatorTrades, is);
		load(acceptorTrades, is);
		// Replaces the set object rather than filling it, so the set type after loading is
		// whatever was written.
		twoPartyInitiatorIDs = (Set<String>) is.readObject();
		quoteModel.load(is);
	}

	@Override
	synchronized void clear(String channel) {
		super.clear(channel);
		clear(orders, channel);
		clear(trades, channel);
		clear(initiatorTrades, channel);
		clear(acceptorTrades, channel);
		quoteModel.clear(channel);
	}

	@Override
	synchronized void clean(Set<String> currentIDs) {
		super.clean(currentIDs);
		clean(orders, currentIDs);
		clean(trades, currentIDs);
		clean(initiatorTrades, currentIDs);
		clean(acceptorTrades, currentIDs);
		quoteModel.clean(currentIDs);
	}

	/**
	 * Removes all trades executed before the given time.
	 */
	public synchronized void trimTrades(long removeUpTo) {
		// ConcurrentHashMap iteration is weakly consistent, so removing while walking the key set
		// throws no ConcurrentModificationException. Only the confirmed trades map is trimmed;
		// initiator and acceptor maps keep their entries.
		for (String id : trades.keySet()) {
			PrivateTradeWrap pt = trades.get(id);
			if (pt.getExecutionTime() < removeUpTo)
				trades.remove(id);
		}
	}

	/**
	 * Get the IDs for all orders subscribed to
	 * 
	 * @return IDs for all orders (will be empty if none found)
	 */
	public synchronized Set<String> getOrderIDs() {
		// A copy, so callers may change the returned set without touching the model.
		return new HashSet<>(orders.keySet());
	}

	/**
	 * Get the IDs for all orders subscribed to for the security.
	 * 
	 * @param securityId
	 *            the instrument
	 * @return IDs for all orders for the security (will be empty if none found)
	 */
	public synchronized Set<String> getOrderIDs(String securityId) {
		// Linear scan over all orders; an unknown security gives an empty set, never null.
		HashSet<String> ids = new HashSet<>();
		for (PrivateOrderWrap o : orders.values())
			if (o.getOrderBookId().equals(securityId))
				ids.add(o.getOrderId());
		return ids;
	}

	/**
	 * Get all orders subscribed to
	 * 
	 * @return all orders (will be empty if none found)
	 */
	public synchronized List<PrivateOrderWrap> getOrders() {
		return new ArrayList<>(orders.values());
	}

	/**
	 * Get the order for the specified ID
	 * 
	 * @param orderId
	 *            the order to find
	 * @return the order if one was found, else null
	 */
	public synchronized PrivateOrderWrap getOrder(String orderId) {
		return orders.get(orderId);
	}

	/**
	 * Get all orders subscribed to for the security.
	 * 
	 * @param securityId
	 *            the instrument
	 * @return all orders for the security (will be empty if none found)
	 */
	public synchronized List<PrivateOrderWrap> getOrders(String securityId) {
		List<PrivateOrderWrap> res = new ArrayList<>();
		for (PrivateOrderWrap ot : orders.values())
			if (ot.getOrderBookId().equals(securityId))
				res.add(ot);
		return res;
	}

	/**
	 * Get all trade IDs for the security
	 * 
	 * @param securityId
	 *            the instrument
	 * @return trade IDs for the security (will be empty if none found)
	 */
	public synchronized Set<String> getTradeIDs(String securityId) {
		return getTradeIDs(securityId, trades);
	}

	/**
	 * Get all initiator trade IDs for a security
	 * 
	 * @param securityId
	 *            the instrument
	 * @return initiator trade IDs for the security (will be empty if none found)
	 */
	public synchronized Set<String> getInitiatorTradeIDs(String securityId) {
		return getTradeIDs(securityId, initiatorTrades);
	}

	/**
	 * Get all acceptor trade IDs for the security
	 * 
	 * @param securityId
	 *            the instrument
	 * @return acceptor trade IDs for the security (will be empty if none found)
	 */
	public synchronized Set<String> getAcceptorTradeIDs(String securityId) {
		return getTradeIDs(securityId, acceptorTrades);
	}

	/**
	 * Get all trade IDs
	 * 
	 * @return trade IDs (will be empty if none found)
	 */
	public synchronized Set<String> getTradeIDs() {
		return getTradeIDs(trades);
	}

	/**
	 * Get all initiator trade IDs
	 * 
	 * @return initiator trade IDs (will be empty if none found)
	 */
	public synchronized Set<String> getInitiatorTradeIDs() {
		return getTradeIDs(initiatorTrades);
	}

	/**
	 * Get all acceptor trade IDs
	 * 
	 * @return acceptor trade IDs (will be empty if none found)
	 */
	public synchronized Set<String> getAcceptorTradeIDs() {
		return getTradeIDs(acceptorTrades);
	}

	public synchronized PrivateTradeWrap getTrade(String id) {
		return trades.get(id);
	}

	public synchronized PrivateTradeWrap getInitiatorTrade(String id) {
		return initiatorTrades.get(id);
	}

	public synchronized PrivateTradeWrap getAcceptorTrade(String id) {
		return acceptorTrades.get(id);
	}

	public synchronized List<PrivateTradeWrap> getTrades() {
		return getTrades(trades);
	}

	public synchronized List<PrivateTradeWrap> getInitiatorTrades() {
		return getTrades(initiatorTrades);
	}

	public synchronized List<PrivateTradeWrap> getAcceptorTrades() {
		return getTrades(acceptorTrades);
	}

	public synchronized List<PrivateTradeWrap> getTrades(String securityId) {
		return getTrades(securityId, trades);
	}

	public synchronized List<PrivateTradeWrap> getInitiatorTrades(String securityId) {
		return getTrades(securityId, initiatorTrades);
	}

	public synchronized List<PrivateTradeWrap> getAcceptorTrades(String securityId) {
		return getTrades(securityId, acceptorTrades);
	}

	/**
	 * Looks each key up again instead of walking entries; that is consistent here because every
	 * caller holds the model lock.
	 */
	private Set<String> getTradeIDs(String securityId, Map<String, PrivateTradeWrap> trMap) {
		HashSet<String> ids = new HashSet<>();
		for (String id : trMap.keySet())
			if (trMap.get(id).getOrderBookId().equals(securityId))
				ids.add(id);
		return ids;
	}

	private Set<String> getTradeIDs(Map<String, PrivateTradeWrap> trMap) {
		return new HashSet<String>(trMap.keySet());
	}

	private List<PrivateTradeWrap> getTrades(Map<String, PrivateTradeWrap> trMap) {
		return new ArrayList<>(trMap.values());
	}

	private List<PrivateTradeWrap> getTrades(String securityId, Map<String, PrivateTradeWrap> trMap) {
		List<PrivateTradeWrap> res = new ArrayList<>();
		for (PrivateTradeWrap tr : trMap.values())
			if (tr.getOrderBookId().equals(securityId))
				res.add(tr);
		return res;

	}

	private static OrderUpdater orderUpdater = new OrderUpdater();

	/**
	 * On DELETE the wrap from WrapUtil is returned even though the order is no longer tracked, so
	 * the caller can still report its final state. If no wrap existed, one is created only for
	 * Trade or New execution types; for any other type the method returns null.
	 */
	synchronized PrivateOrderWrap updateOrder(ExecutionReport msg, UpdateOp op, String channel) {
		PrivateOrderWrap order = WrapUtil.update(msg, op, orders, msg.getOrderID(), orderUpdater, channel);
		if (op == UpdateOp.DELETE) {
			if (order != null) {
				// it then exist a wrap to remove and a final status on it
				order.update(msg);
			} else {
				// either the 'add' has been lost or both delete and add for
				// this order is delivered as an update during this process
				ExecutionType executionType = FIXField.toExecutionType(msg.getExecTypeValue());
				if (executionType == ExecutionType.Trade || executionType == ExecutionType.New) {
					// The created wrap is not stored in orders; it only carries the final report
					// back to the caller.
					order = orderUpdater.create(msg, channel);
				}
				// in other cases, the delete & cancel update was intended to
				// re-set a current order in market place to its allowed start
				// state
				// and is not of interest in this context.
			}
		}
		return order;
	}

	/**
	 * Quote methods are not synchronized on this model and rely on QuoteModel for their own
	 * consistency.
	 */
	PrivateQuoteWrap updateQuote(QuoteStatusReport msg, UpdateOp op, String channel) {
		return quoteModel.update(msg, op, quoteStatusReportUpdater, channel);
	}

	PrivateQuoteWrap updateQuote(Quote msg, UpdateOp op, String channel) {
		return quoteModel.update(msg, op, quoteUpdater, channel);
	}

	/**
	 * Three cancel scopes. One security removes every held quote whose order book matches the
	 * security ID. All quotes empties the model for the channel. Any other type cancels a single
	 * quote, giving a list with zero or one entry.
	 */
	List<PrivateQuoteWrap> updateQuotes(QuoteCancel msg, String channel) {
		List<PrivateQuoteWrap> quotes;
		if (msg.getQuoteCancelType() == QuoteCancelType.CancelForASecurity) {
			// Takes a snapshot list first, so removing from quoteModel while looping does not
			// disturb the iteration.
			quotes = getQuotes(msg.getSecurityID());
			for (PrivateQuoteWrap q : quotes) {
				quoteModel.removeQuote(q);
			}
		} else if (msg.getQuoteCancelType() == QuoteCancelType.CancelAllQuotes) {
			quotes = quoteModel.clear(channel);
		} else {
			quotes = new ArrayList<>(1);
			PrivateQuoteWrap wrap = quoteModel.update(msg, quoteCancelUpdater, channel);
			if (wrap != null)
				quotes.add(wrap);
		}
		return quotes;
	}

	public Set<QuoteKey> getQuoteIDs() {
		return quoteModel.getQuoteIDs();
	}

	/**
	 * Builds a fresh set on each call by filtering every quote on its order book ID.
	 */
	public Set<QuoteKey> getQuoteIDs(String securityId) {
		Set<QuoteKey> ids = new HashSet<>();
		for (PrivateQuoteWrap pq : quoteModel.getQuotes()) {
			if (pq.getOrderBookId().equals(securityId))
				ids.add(pq.getQuoteKey());

		}
		return ids;
	}

	public List<PrivateQuoteWrap> getQuotes() {
		return quoteModel.getQuotes();
	}

	public PrivateQuoteWrap getQuote(QuoteKey quoteId) {
		return quoteModel.getQuoteByKey(quoteId);
	}

	public List<PrivateQuoteWrap> getQuotes(String securityId) {
		List<PrivateQuoteWrap> res = new ArrayList<>();
		for (PrivateQuoteWrap pq : quoteModel.getQuotes()) {
			if (pq.getOrderBookId().equals(securityId))
				res.add(pq);
		}
		return res;
	}

	PrivateQuoteWrap getQuote(QuoteStatusReport msg) {
		return quoteModel.getQuote(msg);
	}

	PrivateQuoteWrap getQuote(Quote msg) {
		return quoteModel.getQuote(msg);
	}

	PrivateQuoteWrap getQuote(se.fennevik.fix.messages.QuoteRequest msg) {
		return quoteModel.getQuote(msg);
	}

	void updateQuoteSendKeys(QuoteKey quoteKey, String quoteMsgId) {
		quoteModel.updateQuoteMsgId(quoteMsgId, quoteKey);
	}

	void rejectQuote(String quoteMsgIdToReject, String channel) {
		quoteModel.removeQuoteMsgId(quoteMsgIdToReject);
	}

	/**
	 * Immutable record of one change for listeners; reqId is null except for an ADD produced by a
	 * confirmation of a registered two-party request.
	 */
	static class TradeAction {
		public final PrivateTradeWrap trade;
		public final UpdateOp op;
		public final String reqId;

		TradeAction(PrivateTradeWrap trade, UpdateOp op) {
			this(trade, op, null);
		}

		TradeAction(PrivateTradeWrap trade, UpdateOp op, String reqId) {
			this.trade = trade;
			this.op = op;
			this.reqId = reqId;
		}
	}

	/**
	 * Only OnePartyReportForPassThrough acks are processed. A missing handling instruction, or any
	 * unsupported one, returns null rather than an empty list, so callers must check for null.
	 */
	synchronized List<TradeAction> updateTrade(TradeCaptureReportAck msg, String channel) {
		Integer thi = msg.getTradeHandlingInstrValue();
		if (thi != null) {
			String refId = msg.getTradeReportRefID();
			// The ref ID wins over the report ID when present.
			String id = refId != null ? refId : msg.getTradeReportID();

			switch (FIXField.toTradeHandlingInstr(thi)) {
				case OnePartyReportForPassThrough:
					return updateTrade(msg, id, channel);

				case TradeConfirmation:
					log.warn("Not supported for TCRAck " + TradeHandlingInstr.TradeConfirmation);
					break;

				case TwoPartyReport:
					// not supported
					log.warn("Not supported for TCRAck " + TradeHandlingInstr.TwoPartyReport);
					break;
			}
		}
		return null;
	}

	/**
	 * Applies an ack to the initiator and acceptor maps by transaction type. NEW stores a new
	 * initiator wrap under the report ID. REPLACE either removes an acceptor entry or modifies an
	 * initiator entry. CANCEL removes an initiator entry. Each change adds one TradeAction.
	 */
	private synchronized List<TradeAction> updateTrade(TradeCaptureReportAck msg, String tradeId, String channel) {
		List<TradeAction> tradeActions = new ArrayList<>();
		PrivateTradeWrap trade = null;

		TradeReportTransType transaction = FIXField.toTradeReportTransType(msg.getTradeReportTransTypeValue());
		TradeReportType repType = FIXField.toTradeReportType(msg.getTradeReportTypeValue());

		switch (transaction) {
			case NEW:
				trade = new PrivateTradeWrap(msg.getSecurityID(), msg, channel);
				trade.updateRelation(INITIATOR);
				addTrade(initiatorTrades, msg.getTradeReportID(), trade, tradeActions, null);
				break;
			case REPLACE:
				// A DECLINE report marks the removed acceptor entry DECLINE; an ACCEPT report
				// marks it CANCELLED. Nothing is emitted if no entry is held under the ref ID.
				if (repType == TradeReportType.DECLINE || repType == TradeReportType.ACCEPT) {
					delTrade(acceptorTrades, msg.getTradeReportRefID(), tradeActions,
							(repType == TradeReportType.DECLINE) ? PrivateTrade.TradeState.DECLINE : PrivateTrade.TradeState.CANCELLED);
				} else {
					// Looked up by trade ID, which matches entries re-keyed by the alleged branch
					// of the capture-report path; nothing is emitted if none is found.
					trade = initiatorTrades.get(msg.getTradeID());
					if (trade != null) {
						trade.update(msg);
						tradeActions.add(new TradeAction(trade, UpdateOp.MODIFY));
					}
				}
				break;
			case CANCEL:
				delTrade(initiatorTrades, msg.getTradeReportRefID(), tradeActions, PrivateTrade.TradeState.CANCELLED);
				break;
			default:
				log.warn("Ignored TCRAck. Strange state! Instr: " + msg.getTradeHandlingInstr() + " Trans: " + transaction
						+ " msg id: " + msg.getTradeReportID());
		}

		return tradeActions;
	}

	/**
	 * Always returns a list, possibly empty. TradeConfirmation first removes both pending sides
	 * for the trade, marking them ACCEPT, then records the confirmed trade in trades.
	 * OnePartyReportForPassThrough records into acceptorTrades.
	 */
	synchronized List<TradeAction> updateTrade(TradeCaptureReport msg, String channel) {
		List<TradeAction> tradeActions = new ArrayList<>();

		Integer thi = msg.getTradeHandlingInstrValue();
		if (thi != null) {
			String refId = msg.getTradeReportRefID();
			String id = refId != null ? refId : msg.getTradeReportID();

			switch (FIXField.toTradeHandlingInstr(thi)) {
				case TradeConfirmation:
					if (msg.getTradeID() != null) {
						delTrade(initiatorTrades, msg.getTradeID(), tradeActions, PrivateTrade.TradeState.ACCEPT);
						delTrade(acceptorTrades, msg.getTradeID(), tradeActions, PrivateTrade.TradeState.ACCEPT);
					}
					// Set.remove returns true only for a registered ref ID, so the request ID
					// reaches listeners once; a second confirmation with the same ref gets null.
					String reqId = twoPartyInitiatorIDs.remove(refId) ? refId : null;
					updateTrade(tradeActions, msg, msg.getTradeID(), trades, MARKETPLACE, channel, reqId);
					break;

				case OnePartyReportForPassThrough:
					updateTrade(tradeActions, msg, id, acceptorTrades, ACCEPTOR, channel, null);
					break;

				case TwoPartyReport:
					log.warn("Illegal TCR state: " + TradeHandlingInstr.TwoPartyReport + ", id: " + id);
					break;
			}
		}
		return tradeActions;
	}

	/**
	 * tradeId is used only as the storage key when REPLACE finds no existing wrap; NEW and CANCEL
	 * key by the message's trade ID.
	 */
	private void updateTrade(List<TradeAction> tradeActions, TradeCaptureReport msg, String tradeId,
			Map<String, PrivateTradeWrap> targetTrades, PrivateTradeWrap.TradeRelation tradeRelation, String channel, String reqId) {
		TradeReportTransType transaction = FIXField.toTradeReportTransType(msg.getTradeReportTransTypeValue());
		TradeReportType repType = FIXField.toTradeReportType(msg.getTradeReportTypeValue());

		// Say that we are 'subject' when we receive a message
		// in a current CF is received, the current CF will be
		// a subject in the trade!
		switch (transaction) {
			case NEW:
				PrivateTradeWrap newTrade = new PrivateTradeWrap(msg.getSecurityID(), msg, MARKET_PLACE, channel);
				// For an acceptor-side SUBMIT, the same wrap instance goes into initiatorTrades
				// here and, since SUBMIT is not ALLEGED, into targetTrades below. updateRelation
				// is called again with ACCEPTOR, and two ADD actions share that one object.
				if (tradeRelation == ACCEPTOR && repType == TradeReportType.SUBMIT) {
					newTrade.updateRelation(PrivateTradeWrap.TradeRelation.INITIATOR);
					addTrade(initiatorTrades, msg.getTradeID(), newTrade, tradeActions, null);
				}

				if (repType != TradeReportType.ALLEGED) {
					newTrade.updateRelation(tradeRelation);
					addTrade(targetTrades, msg.getTradeID(), newTrade, tradeActions, reqId);
				} else { // Alleged
					if (msg.getTradeReportRefID() != null) { // Report to submitting side
						// Re-keys the initiator entry from the report ref ID to the trade ID and
						// keeps the old wrap when there was one. The fresh wrap is stored only if
						// nothing was held under the ref ID.
						PrivateTradeWrap old = initiatorTrades.remove(msg.getTradeReportRefID());
						PrivateTradeWrap initiatorTrade = new PrivateTradeWrap(msg.getSecurityID(), msg, MARKET_PLACE, channel);
						initiatorTrade.setTradeReportId(msg.getTradeReportRefID());
						initiatorTrades.put(msg.getTradeID(), (old != null) ? old : initiatorTrade);
						// Note: Trade is reported to Acceptor and Subject if it is 'pass-through'
						if (initiatorTrade.getBuySide().getTraderGroupId().equals(initiatorTrade.getSellSide().getTraderGroupId())) {
							newTrade.updateRelation(tradeRelation);
							addTrade(targetTrades, msg.getTradeID(), newTrade, tradeActions, reqId);
						}
					} else { // Report to Acceptor if no confirm is required
						newTrade.updateRelation(tradeRelation);
						addTrade(targetTrades, msg.getTradeID(), newTrade, tradeActions, reqId);
					}
				}
				break;
			case REPLACE:
				// Lookup order is trade ID first, then report ref ID.
				PrivateTradeWrap trade = targetTrades.get(msg.getTradeID());
				if (trade == null) {
					// The refID is used when applying to get the 'delayed response' connected to the initial order.
					trade = targetTrades.get(msg.getTradeReportRefID());
				}
				if (trade == null) {
					// Assume missing NEW... we do not force a replace to be always preceded by a new...
					trade = new PrivateTradeWrap(msg.getSecurityID(), msg, MARKET_PLACE, channel, msg.getTradeReportRefID());
					trade.updateRelation(tradeRelation);
					addTrade(targetTrades, tradeId, trade, tradeActions, reqId);
				} else {
					// When the match-type condition holds, the sides are rebuilt from a wrap made
					// from this message, because a plain update would leave the missing side
					// report IDs empty.
					if (msg.getMatchTypeValue() == 49 /*match internal*/ && internalSideInfoMissing(trade)) {
						trade.updateSides(new PrivateTradeWrap(msg.getSecurityID(), msg, MARKET_PLACE, channel));
					} else {
						trade.update(msg, MARKET_PLACE); // Safe update
					}
					tradeActions.add(new TradeAction(trade, UpdateOp.MODIFY));
				}
				break;
			case CANCEL:
				// Reference comparison: true only when called from the TradeConfirmation path,
				// which passes trades itself.
				if (targetTrades == trades) { // update listener
					trade = targetTrades.get(msg.getTradeID());
					if (trade != null) {
						// An already cancelled trade gets no second MODIFY action.
						if (trade.getTradeState() != PrivateTrade.TradeState.CANCELLED) { // ignore send to Accepting side
							trade.update(msg, MARKET_PLACE);
							tradeActions.add(new TradeAction(trade, UpdateOp.MODIFY));
						}
					} else { // No initial new trade found.
						trade = new PrivateTradeWrap(msg.getSecurityID(), msg, MARKET_PLACE, channel);
						trade.updateRelation(tradeRelation);
						addTrade(targetTrades, msg.getTradeID(), trade, tradeActions, reqId);
					}
				} else { // Tag delete, only a listener will delete
					trade = targetTrades.get(msg.getTradeID());
					if (trade != null) {
						// Remove all traces (fail safe)
						delTrade(initiatorTrades, trade.getTradeId(), tradeActions, PrivateTrade.TradeState.DECLINE);
						delTrade(targetTrades, trade.getTradeId(), tradeActions, PrivateTrade.TradeState.CANCELLED);
					}
					// And security against not exists id:s, users shall solve this
					delTrade(initiatorTrades, msg.getTradeID(), tradeActions, PrivateTrade.TradeState.DECLINE);
					delTrade(targetTrades, msg.getTradeID(), tradeActions, PrivateTrade.TradeState.CANCELLED);
					if (repType == TradeReportType.ALLEGED) {
						delTrade(initiatorTrades, msg.getTradeID(), tradeActions, PrivateTrade.TradeState.CANCELLED);
					}
				}
				break;
			default:
				log.warn("Ignored TCR. Strange state! Instr: " + msg.getTradeHandlingInstr() + " Trans: " + transaction + " msg id: "
						+ msg.getTradeReportID());
		}
	}

	/**
	 * True when both sides share a participant and at least one side has no trade report ID. Equal
	 * participants with both IDs set gives false.
	 */
	private boolean internalSideInfoMissing(PrivateTradeWrap trade) {
		TradeSide buy = trade.getBuySide();
		TradeSide sell = trade.getSellSide();
		// Assumes both sides and the buy participant ID are non-null; a null there throws
		// NullPointerException.
		return buy.getParticipantId().equals(sell.getParticipantId()) && (buy.getTradeReportId() == null || sell.getTradeReportId() == null);
	}

	synchronized void addTwoPartyInitiatorTrade(String reqId) {
		twoPartyInitiatorIDs.add(reqId);
	}

	synchronized void removeTwoPartyInitiatorTrade(String reqId) {
		twoPartyInitiatorIDs.remove(reqId);
	}

	/**
	 * put silently replaces any wrap already under the id, and only an ADD action is emitted, with
	 * no DELETE for the replaced one.
	 */
	private void addTrade(Map<String, PrivateTradeWrap> target, String id, PrivateTradeWrap trade, List<TradeAction> actions,
			String reqId) {
		target.put(id, trade);
		actions.add(new TradeAction(trade, UpdateOp.ADD, reqId));
	}

	/**
	 * Does nothing when the id is absent; otherwise the state is set before the DELETE action, so
	 * listeners see the final state.
	 */
	private void delTrade(Map<String, PrivateTradeWrap> target, String id, List<TradeAction> actions,
			PrivateTrade.TradeState state) {
		PrivateTradeWrap trade = target.remove(id);
		if (trade != null) {
			trade.updateStatus(state);
			actions.add(new TradeAction(trade, UpdateOp.DELETE));
		}
	}

	/**
	 * Stateless and shared through a static field. Returning null for a malformed report lets the
	 * caller skip the order rather than fail.
	 */
	private static class OrderUpdater implements WrapUtil.WrapUpdater<PrivateOrderWrap, ExecutionReport> {
		@Override
		public PrivateOrderWrap create(ExecutionReport msg, String channel) {
			PrivateOrderWrap order = null;
			try {
				order = new PrivateOrderWrap(msg, channel);
			} catch (IllegalArgumentException e) {
				log.error("Order received with illegal FIX field value(s)?", e);
			}
			return order;
		}

		@Override
		public void update(PrivateOrderWrap ot, ExecutionReport msg) {
			ot.update(msg);
		}
	}

	/**
	 * Shared stateless updaters; only QuoteStatusReportUpdater catches IllegalArgumentException,
	 * so the Quote and QuoteCancel variants let it reach the caller.
	 */
	private static QuoteStatusReportUpdater quoteStatusReportUpdater = new QuoteStatusReportUpdater();
	private static QuoteUpdater quoteUpdater = new QuoteUpdater();
	private static QuoteCancelUpdater quoteCancelUpdater = new QuoteCancelUpdater();

	private static class QuoteStatusReportUpdater implements WrapUtil.WrapUpdater<PrivateQuoteWrap, QuoteStatusReport> {
		@Override
		public PrivateQuoteWrap create(QuoteStatusReport msg, String channel) {
			PrivateQuoteWrap quote = null;
			try {
				quote = new PrivateQuoteWrap(createQuoteKey(msg.getQuoteID()), msg, channel);
			} catch (IllegalArgumentException e) {
				log.error("Quote received with illegal FIX field value(s)?", e);
			}
			return quote;
		}

		@Override
		public void update(PrivateQuoteWrap q, QuoteStatusReport msg) {
			q.update(msg);
		}
	}

	private static class QuoteUpdater implements WrapUtil.WrapUpdater<PrivateQuoteWrap, Quote> {
		@Override
		public PrivateQuoteWrap create(Quote msg, String channel) {
			return new PrivateQuoteWrap(createQuoteKey(msg.getQuoteID()), msg, channel);
		}

		@Override
		public void update(PrivateQuoteWrap q, Quote msg) {
			q.update(msg);
		}
	}

	private static class QuoteCancelUpdater implements WrapUtil.WrapUpdater<PrivateQuoteWrap, QuoteCancel> {
		@Override
		public PrivateQuoteWrap create(QuoteCancel msg, String channel) {
			return new PrivateQuoteWrap(createQuoteKey(msg.getQuoteID()), msg, channel);
		}

		@Override
		public void update(PrivateQuoteWrap q, QuoteCancel msg) {
			q.update(msg);
		}
	}

	/**
	 * Messages without a quote ID still get a key so their wrap can be stored and looked up.
	 */
	private static QuoteKey createQuoteKey(String quoteId) {
		QuoteKey key;
		if (quoteId != null) {
			key = new QuoteKey(quoteId);
		} else {
			key = QuoteKey.generateNewQuoteKey();
		}
		return key;
	}

	@Override
	protected void dbgAddWraps(StringBuilder buf) {
		super.dbgAddWraps(buf);

		dbgAppend(buf, "orders", orders);
		dbgAppend(buf, "trades", trades);
		dbgAppend(buf, "ini trades", initiatorTrades);
		dbgAppend(buf, "acc trades", acceptorTrades);
		dbgAppend(buf, "2P IDs", twoPartyInitiatorIDs);
		dbgAppend(buf, "quotes", quoteModel.getQuoteIDs());

	}
}
