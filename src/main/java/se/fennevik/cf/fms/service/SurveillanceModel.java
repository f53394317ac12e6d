/*
 * Keeps a surveillance copy of exchange state: event infos, instruments, trader groups, users,
 * orders, trades, quotes, kill switches and external prices, each held in a map keyed by the
 * message's identifier. The package-private update methods pass an incoming message to
 * WrapUtil.update together with a stateless updater that builds a new wrap or refreshes an
 * existing one. Some of them then copy symbol, market and segment from the stored instrument onto
 * the order, trade or quote. Query methods walk a map's values and keep the entries that pass one
 * of the matchAllFilters overloads. save/load and clear/clean add these maps to the base model's
 * persistence and per-channel housekeeping, and all access goes through methods synchronized on
 * the instance.
 */
package se.fennevik.cf.fms.service;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import se.fennevik.cf.fms.common.OrderUpdateOp;
import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.cf.fms.service.killSwitch.SurveillanceKillSwitchWrap;
import se.fennevik.fix.messages.ExecutionReport;
import se.fennevik.fix.messages.ExternalPrice;
import se.fennevik.fix.messages.ExternalPriceDefinitionReport;
import se.fennevik.fix.messages.ExternalPriceReport;
import se.fennevik.fix.messages.FullSecurity;
import se.fennevik.fix.messages.FullSecurityStatus;
import se.fennevik.fix.messages.KillSwitchReport;
import se.fennevik.fix.messages.QuoteStatusReport;
import se.fennevik.fix.messages.SecurityExtraReport;
import se.fennevik.fix.messages.SecurityStat;
import se.fennevik.fix.messages.TradeCaptureReport;
import se.fennevik.fix.messages.TraderGroupInfo;
import se.fennevik.fix.messages.TradingSessionEventInfo;
import se.fennevik.fix.messages.UserInfo;
import se.fennevik.fix.messages.enumeration.ExternalPriceDefinitionAction;
import se.fennevik.fix.messages.enumeration.FollowsMarketSegment;
import se.fennevik.fix.messages.enumeration.GenerateStatistics;
import se.fennevik.marketmodel.ExternalPriceData;
import se.fennevik.marketmodel.FinancialStatus;
import se.fennevik.marketmodel.MktSegmKey;
import se.fennevik.marketmodel.OrderStatus;
import se.fennevik.marketmodel.PartyId;
import se.fennevik.marketmodel.PartyIds;
import se.fennevik.marketmodel.PrivateTrade;
import se.fennevik.marketmodel.SecurityIdSource;
import se.fennevik.marketmodel.Side;
import se.fennevik.marketmodel.TradingPhase;
import se.fennevik.marketmodel.builder.PrivateTradeBuilder;
import se.fennevik.marketmodel.builder.SecurityBuilder;
import se.fennevik.util.NativeSystemTime;

/**
 * Adds surveillance-only collections on top of ExchangeModel. The maps are ConcurrentHashMaps, but
 * every method that reads or writes them is also synchronized, so a lookup plus update sequence
 * runs as one step.
 */
public class SurveillanceModel extends ExchangeModel {
	/**
	 * The updaters hold no state, so one static instance of each serves every model. Each one
	 * tells WrapUtil.update how to create a wrap from its message type for a channel, and how to
	 * apply a later message to an existing wrap.
	 */
	private static EventInfoUpdater eventInfoUpdater = new EventInfoUpdater();

	private static FullInstrumentUpdater fiUpdater = new FullInstrumentUpdater();
	private static TraderGroupUpdater tgUpdater = new TraderGroupUpdater();
	private static UserUpdater userUpdater = new UserUpdater();
	private static OrderUpdater orderUpdater = new OrderUpdater();
	private static TradeUpdater tradeUpdater = new TradeUpdater();
	private static QuoteUpdater quoteUpdater = new QuoteUpdater();
	private static KillSwitchUpdater killSwitchUpdater = new KillSwitchUpdater();
	private static final  ExternalPriceUpdater externalPriceUpdater = new ExternalPriceUpdater();
	private static final  ExternalPriceDefinitionUpdater externalPriceDefinitionUpdater =new ExternalPriceDefinitionUpdater();

	/**
	 * Keyed by the trading session event ID of the TradingSessionEventInfo that created the entry.
	 */
	private Map<String, EventInfoWrap> eventInfos = new ConcurrentHashMap<>();

	/**
	 * Keyed by security ID. Order, trade and quote updates look up this map to fill in symbol,
	 * market and segment, so instruments should be loaded before those messages arrive.
	 */
	private Map<String, FullInstrumentWrap> fullInstruments = new ConcurrentHashMap<>();
	/**
	 * Keyed by trader group name; the users map below is keyed by username.
	 */
	private Map<String, TraderGroupInfoWrap> traderGroups = new ConcurrentHashMap<>();
	private Map<String, UserInfoWrap> users = new ConcurrentHashMap<>();
	/**
	 * Orders are keyed by order ID, and quotes are keyed by quote ID. Trades use the trade ID, or
	 * the trade report ID when the trade ID is absent (see updateTrade).
	 */
	private Map<String, SurveillanceOrderWrap> orders = new ConcurrentHashMap<>();
	private Map<String, SurveillanceTradeWrap> trades = new ConcurrentHashMap<>();
	private Map<String, SurveillanceQuoteWrap> quotes = new ConcurrentHashMap<>();
	/**
	 * Holds at most one entry, stored under MAP_KEY, which collects every external price
	 * definition and price.
	 */
	private final Map<String, ExternalPricesWrap> externalPricesMap = new ConcurrentHashMap<>();

	/**
	 * Keyed by the kill switch ID converted to a string. This map is not part of save/load or of
	 * channel clear/clean; only clearKillSwitches empties it.
	 */
	private Map<String, SurveillanceKillSwitchWrap> killSwitchMap = new ConcurrentHashMap<>();

	/**
	 * Writes the base model first and then the surveillance maps in a fixed order. load must read
	 * the maps back in exactly this order. Orders, quotes and kill switches are not written to the
	 * stream.
	 */
	@Override
	void save(ObjectOutputStream os) throws IOException {
		super.save(os);
		save(eventInfos, os);

		save(fullInstruments, os);
		save(traderGroups, os);
		save(users, os);
		
		save(trades, os);
		save(externalPricesMap, os);
	}

	/**
	 * Mirrors save: the base model first, then event infos, instruments, trader groups, users,
	 * trades and external prices, in the same sequence they were written.
	 */
	@Override
	void load(ObjectInputStream is) throws IOException, ClassNotFoundException  {
		super.load(is);
		load(eventInfos, is);

		load(fullInstruments, is);
		load(traderGroups, is);
		load(users, is);
		
		load(trades, is);
		load(externalPricesMap, is);
	}

	/**
	 * Removes the entries that belong to the given channel from the base model and from every
	 * surveillance map except the kill switches.
	 */
	@Override
	synchronized void clear(String channel) {
		super.clear(channel);
		clear(eventInfos, channel);

		clear(fullInstruments, channel);
		clear(traderGroups, channel);
		clear(users, channel);

		clear(orders, channel);
		clear(trades, channel);
		clear(quotes, channel);
		clear(externalPricesMap, channel);
	}

	/**
	 * Drops entries whose channel is not in validChannels. The maps are the same ones clear
	 * handles.
	 */
	@Override
	synchronized void clean(Set<String> validChannels) {
		super.clean(validChannels);
		clean(eventInfos, validChannels);

		clean(fullInstruments, validChannels);
		clean(traderGroups, validChannels);
		clean(users, validChannels);

		clean(orders, validChannels);
		clean(trades, validChannels);
		clean(quotes, validChannels);
		clean(externalPricesMap,validChannels);
	}
	
	/**
	 * Returns a snapshot list, so callers can iterate without holding the lock. The wraps
	 * themselves are the live objects stored in the map.
	 */
	public synchronized List<EventInfoWrap> getEventInfos() {
		return new ArrayList<>(eventInfos.values());
	}

	/**
	 * Both IDs must be equal exactly; equals is called on the stored wrap's IDs, so a wrap with a
	 * null market or segment ID would throw here.
	 */
	public synchronized List<EventInfoWrap> getEventInfos(String segmentId, String marketId) {
		ArrayList<EventInfoWrap> res = new ArrayList<>();
		for (EventInfoWrap eventInfo : eventInfos.values()) {
			if (eventInfo.getMarketSegmentId().equals(segmentId) && eventInfo.getMarketId().equals(marketId))
				res.add(eventInfo);
		}
		return res;
	}

	synchronized EventInfoWrap updateEventInfo(TradingSessionEventInfo msg, UpdateOp op, String channel) {
		return WrapUtil.update(msg, op, eventInfos, msg.getTrdSessEventID(), eventInfoUpdater, channel);
	}

	public synchronized List<FullInstrumentWrap> getFullInstruments() {
		return new ArrayList<>(fullInstruments.values());
	}

	/**
	 * Wraps the single segment ID in a one-element list and uses the filter variant that also
	 * checks followsSegment, with no symbol filter. Non-exact matching is used.
	 */
	public synchronized List<FullInstrumentWrap> getInstruments(String id, String xmlKey, String xmlValue, boolean xmlFull,
			String marketId, String segmentId, TradingPhase phase, FinancialStatus financialStatus, ActivationState activationState,
			Boolean followsSegment, SecurityIdSource idType, String idValue) {
		List<FullInstrumentWrap> res = new ArrayList<FullInstrumentWrap>();
		List<String> segmentIds = new ArrayList<String>();
		segmentIds.add(segmentId);
		for (FullInstrumentWrap instrument : fullInstruments.values()) {
			if (matchAllFilters(instrument, id, xmlKey, xmlValue, xmlFull, marketId, segmentIds, phase, financialStatus, activationState, followsSegment, idType, idValue, null))
				res.add(instrument);
		}
		return res;
	}

	/**
	 * Same filters as the next overload with exactMatch false, including the ISIN-or-symbol check.
	 */
	public synchronized List<FullInstrumentWrap> getInstruments(String id, String xmlKey, String xmlValue, boolean xmlFull,
			String marketId, List<String> segmentIds, TradingPhase phase, FinancialStatus financialStatus, ActivationState activationState,
			Boolean followsSegment, SecurityIdSource altIdType, String altIdValue, String symbol) {
		return getInstruments(id, xmlKey, xmlValue, xmlFull, marketId, segmentIds, phase, financialStatus,
				activationState, followsSegment, altIdType, altIdValue, symbol, false);	
	}

	/**
	 * Applies the 15-argument instrument filter, which also compares followsSegment and symbol. An
	 * empty segmentIds list makes the segment check fail, so the result is then empty.
	 */
	public synchronized List<FullInstrumentWrap> getInstruments(String id, String xmlKey, String xmlValue, boolean xmlFull,
			String marketId, List<String> segmentIds, TradingPhase phase, FinancialStatus financialStatus, ActivationState activationState,
			Boolean followsSegment, SecurityIdSource altIdType, String altIdValue, String symbol, boolean exactMatch) {
		List<FullInstrumentWrap> res = new ArrayList<FullInstrumentWrap>();
		for (FullInstrumentWrap instrument : fullInstruments.values()) {
			if (matchAllFilters(instrument, id, xmlKey, xmlValue, xmlFull, marketId, segmentIds, phase, financialStatus, activationState, followsSegment, altIdType, altIdValue, symbol, exactMatch))
				res.add(instrument);
		}
		return res;
	}
	
	/**
	 * Variant without followsSegment or symbol: the single segment is put in a list and passed on
	 * with exactMatch false.
	 */
	public synchronized List<FullInstrumentWrap> getInstruments(String id, String xmlKey, String xmlValue, boolean xmlFull,
			String marketId, String segmentId, TradingPhase phase, FinancialStatus financialStatus, ActivationState activationState,
			SecurityIdSource idType, String idValue) {
		List<String> segmentIds = new ArrayList<String>();
		segmentIds.add(segmentId);
		return getInstruments(id, xmlKey, xmlValue, xmlFull, marketId, segmentIds, phase, financialStatus, activationState, idType, idValue);
	}

	
	public synchronized List<FullInstrumentWrap> getInstruments(String id, String xmlKey, String xmlValue, boolean xmlFull,
			String marketId, List<String> segmentIds, TradingPhase phase, FinancialStatus financialStatus, ActivationState activationState, SecurityIdSource idType, String idValue) {		
		return getInstruments(id, xmlKey, xmlValue, xmlFull, marketId, segmentIds, phase, financialStatus, activationState, idType, idValue, false);
	}
	
	/**
	 * Uses the filter overload that passes exactMatch to the segment comparison and to
	 * matchAltIDs, and ignores followsSegment and symbol.
	 */
	public synchronized List<FullInstrumentWrap> getInstruments(String id, String xmlKey, String xmlValue, boolean xmlFull,
			String marketId, List<String> segmentIds, TradingPhase phase, FinancialStatus financialStatus, ActivationState activationState, SecurityIdSource idType, String idValue, boolean exactMatch) {
		List<FullInstrumentWrap> res = new ArrayList<FullInstrumentWrap>();
		for (FullInstrumentWrap instrument : fullInstruments.values()) {
			if (matchAllFilters(instrument, id, xmlKey, xmlValue, xmlFull, marketId, segmentIds, phase, financialStatus, activationState, idType, idValue,exactMatch))
				res.add(instrument);
		}
		return res;
	}

	public synchronized FullInstrumentWrap getFullInstrument(String securityId) {
		return fullInstruments.get(securityId);
	}

	/**
	 * Stores or refreshes the instrument and then links it to its segment, looked up by market ID
	 * and segment ID. If the segment is unknown, the description is left as it was and null is
	 * passed as the trading-rule defaults. Otherwise the segment's rules-with-defaults are
	 * applied.
	 */
	synchronized FullInstrumentWrap updateFullInstrument(FullSecurity msg, UpdateOp op, String channel) {
		FullInstrumentWrap fi = WrapUtil.update(msg, op, fullInstruments, msg.getSecurityID(), fiUpdater, channel);
		if (fi != null) {
			SegmentWrap segmentWrap = getSegment(new MktSegmKey(fi.getMarketId(), fi.getMarketSegmentId()));
			if (segmentWrap != null) {
				fi.setSegmentDescription(getSegment(new MktSegmKey(fi.getMarketId(), fi.getMarketSegmentId()))
						.getDescription());
			}
			fi.updateTradingRuleDefaults(segmentWrap == null
					? null : segmentWrap.getMarketSegment().getTradingRulesWithDefaults());
		}
		return fi;
	}

	/**
	 * Changes only instruments already in the map; a status for an unknown security ID is dropped
	 * and null is returned. The enum flags become booleans: only Follow counts as following the
	 * segment, and only Generating counts as generating statistics.
	 */
	synchronized FullInstrumentWrap updateFullSecurityStatus(FullSecurityStatus msg) {
	   FullInstrumentWrap instrument = updateFullSecurityStatus(msg, msg.getSecurityID());
		if (instrument != null) {
			instrument.updateFollowsMarketSegment(msg.getFollowsMarketSegment() == FollowsMarketSegment.Follow);
			instrument.updateFinancialStatusModifiedByTrdGrp(msg.getFinancialStatusLastModifiedByTrdGrp());
			instrument.updateGenerateStatistics(msg.getGenerateStatistics() == GenerateStatistics.Generating);
		}
		return instrument;
	}

	/**
	 * Shared lookup-and-update step. It is not synchronized itself and relies on the synchronized
	 * caller.
	 */
	private FullInstrumentWrap updateFullSecurityStatus(SecurityStat msg, String id) {
		FullInstrumentWrap instrument = fullInstruments.get(id);
		if (instrument != null) {
			instrument.updateStatus(msg);
		}
		return instrument;
	}

	/**
	 * Ignores reports without a security ID and reports for instruments not yet stored. Otherwise
	 * it copies the report's fields into the instrument's existing extra object in place.
	 */
	synchronized void updateInstrumentExtra(SecurityExtraReport msg) {
		String securityId = msg.getSecurityID();
		if (securityId == null) {
			return;
		}
		FullInstrumentWrap instrument = fullInstruments.get(securityId);
		if (instrument == null) {
			return;
		}
		SecurityBuilder.copyToInstrumentExtra(msg, instrument.getExtra());
	}

	public synchronized List<TraderGroupInfoWrap> getTraderGroups() {
		return new ArrayList<>(traderGroups.values());
	}

	synchronized TraderGroupInfoWrap updateTraderGroup(TraderGroupInfo msg, UpdateOp op, String channel) {
		return WrapUtil.update(msg, op, traderGroups, msg.getTraderGroupName(), tgUpdater, channel);
	}

	public synchronized List<UserInfoWrap> getUsers() {
		return new ArrayList<>(users.values());
	}

	synchronized UserInfoWrap updateUser(UserInfo msg, UpdateOp op, String channel) {
		return WrapUtil.update(msg, op, users, msg.getUsername(), userUpdater, channel);
	}
	
	/**
	 * Empties the whole order map regardless of channel.
	 */
	public synchronized void clearOrders() {
		orders.clear();
	}

	public synchronized int getOrderCount() {
		return orders.size();
	}
	
	public synchronized void clearKillSwitches() {
		killSwitchMap.clear();
	}

	/**
	 * Unfiltered snapshot of all orders, in map iteration order.
	 */
	public synchronized List<SurveillanceOrderWrap> getOrders() {
		return new ArrayList<>(orders.values());
	}

	/**
	 * Defaults: no account, party or role filter, non-exact matching, and member compared against
	 * the participant ID.
	 */
	public synchronized List<SurveillanceOrderWrap> getOrders(String orderId, String member, String symbol, Set<OrderStatus> statusSet,
			String marketId, String segmentId) {
		return getOrders(orderId, member, symbol, statusSet, marketId, segmentId, false, false);
	}
		
	public synchronized List<SurveillanceOrderWrap> getOrders(String orderId, String member, String symbol, Set<OrderStatus> statusSet,
			String marketId, String segmentId, boolean exactMatch, boolean matchProvider) {
		List<String> segmentIds = new ArrayList<String>();
		segmentIds.add(segmentId);
		return getOrders(orderId, member, symbol, statusSet, marketId, segmentIds, exactMatch, matchProvider);
	}
	
	public synchronized List<SurveillanceOrderWrap> getOrders(String orderId, String member, String symbol, Set<OrderStatus> statusSet,
			String marketId, List<String> segmentIds) {
		return getOrders(orderId, member, symbol, statusSet, marketId, segmentIds, false, false);
	}
	
	/**
	 * Fills in null for account, party ID and role qualifier, so those filters are not applied.
	 */
	public synchronized List<SurveillanceOrderWrap> getOrders(String orderId, String member, String symbol, Set<OrderStatus> statusSet,
			String marketId, List<String> segmentIds, boolean exactMatch, boolean matchProvider) {
		return getOrders(orderId, member, null, symbol, statusSet, marketId, segmentIds, exactMatch, matchProvider, null, null);
	}
	
	/**
	 * Full order search. The matchProvider flag decides whether member is compared with the
	 * participant ID or with the owner trader group ID.
	 */
	public synchronized List<SurveillanceOrderWrap> getOrders(String orderId, String member, String account, String symbol, Set<OrderStatus> statusSet,
			String marketId, List<String> segmentIds, boolean exactMatch, boolean matchProvider, String partyId, String partyRoleQualifier) {
		List<SurveillanceOrderWrap> res = new ArrayList<SurveillanceOrderWrap>();
		for (SurveillanceOrderWrap order : orders.values()) {
			if (matchAllFilters(order, orderId, member, account, symbol, statusSet, marketId, segmentIds, exactMatch, matchProvider, partyId, partyRoleQualifier))
				res.add(order);
		}
		return res;
	}
	
	/**
	 * Same as the full getOrders, but orders whose status reports isDead are skipped before any
	 * filter runs.
	 */
	public synchronized List<SurveillanceOrderWrap> getOrdersWithoutCanceledStatus(String orderId, String member, String account, String symbol, Set<OrderStatus> statusSet,
			String marketId, List<String> segmentIds, boolean exactMatch, boolean matchProvider, String partyId, String partyRoleQualifier) {
		List<SurveillanceOrderWrap> res = new ArrayList<>();
		for (SurveillanceOrderWrap order : orders.values()) {
			if (!order.getStatus().isDead()) {
				if (matchAllFilters(order, orderId, member, account, symbol, statusSet, marketId, segmentIds, exactMatch, matchProvider, partyId, partyRoleQualifier))
					res.add(order);
			}
		}
		
		return res;
	}

	public synchronized SurveillanceOrderWrap getOrder(String orderId) {
		return orders.get(orderId);
	}
	
	public synchronized void clearTrades() {
		trades.clear();
	}
	
	public synchronized void clearExternalPrices() {
		externalPricesMap.clear();
	}

	public synchronized int getTradeCount() {
		return trades.size();
	}

	public synchronized List<PrivateTradeWrap> getTrades() {
		return new ArrayList<PrivateTradeWrap>(trades.values());
	}
	/**
	 * The single key under which the external prices wrap is stored.
	 */
	private final String MAP_KEY="1";
	public synchronized ExternalPricesWrap getExternalPricesWrap() {
		return externalPricesMap.get(MAP_KEY);
	}

	/**
	 * Always returns a new list, which is empty when no external price message has created the
	 * wrap yet.
	 */
	public synchronized List<ExternalPriceWrap> getExternalPricesList() {
		List<ExternalPriceWrap> externalPricesList =new ArrayList<>();
		ExternalPricesWrap externalPrices =getExternalPricesWrap();        
		if(externalPrices != null) {
		  externalPricesList.addAll(externalPrices.getExternalPricesList());
		}
		return externalPricesList;
	}
	
	public synchronized PrivateTradeWrap getTrade(String tradeId) {
		return trades.get(tradeId);
	}
	
	/**
	 * Delegates with no buy or sell account filter.
	 */
	public synchronized List<SurveillanceTradeWrap> getTrades(String tradeId, String securityIdOrSymbol, String buyer, String seller, String member,
			Date fromDate, Date toDate, PrivateTrade.TradeCondition tradeCondition,boolean exactMatch, boolean cancelled, boolean matchProvider) {		
		return getTrades(tradeId, securityIdOrSymbol, buyer, seller, member, null, null, fromDate, toDate, tradeCondition,exactMatch,cancelled, matchProvider);
	}
	
	/**
	 * Delegates with no single-account, party, role, trade type or match type filter.
	 */
	public synchronized List<SurveillanceTradeWrap> getTrades(String tradeId, String securityIdOrSymbol, String buyer, String seller, String member,
			String buyAccount, String sellAccount, Date fromDate, Date toDate, PrivateTrade.TradeCondition tradeCondition, boolean exactMatch, boolean cancelled, boolean matchProvider) {
		return getTrades(tradeId, securityIdOrSymbol, buyer, seller, member, buyAccount, sellAccount, null, fromDate, toDate, tradeCondition, exactMatch, cancelled, matchProvider, null, null, null, null, null, null);
	}
	
	/**
	 * Full trade search. The cancelled flag selects either only cancelled trades or only trades
	 * that are not cancelled; it never returns both.
	 */
	public synchronized List<SurveillanceTradeWrap> getTrades(String tradeId, String securityIdOrSymbol, String buyer, String seller, String member,
			String buyAccount, String sellAccount, String account, Date fromDate, Date toDate, PrivateTrade.TradeCondition tradeCondition,
			boolean exactMatch, boolean cancelled, boolean matchProvider, String partyIdSell, String partyIdQualifierRoleSell, String partyIdBuy, String partyIdQualifierRoleBuy, PrivateTrade.TradeType tradeType, PrivateTrade.MatchType matchType) {
		List<SurveillanceTradeWrap> res = new ArrayList<SurveillanceTradeWrap>();
		for (SurveillanceTradeWrap trade : trades.values()) {
			if (matchAllFilters(trade, tradeId, securityIdOrSymbol, buyer, seller, member, buyAccount, sellAccount, account,
					fromDate, toDate, tradeCondition, exactMatch, cancelled, matchProvider, partyIdSell,partyIdQualifierRoleSell,partyIdBuy, partyIdQualifierRoleBuy, tradeType, matchType))
				res.add(trade);
		}
		return res;
	}

	/**
	 * Rejected execution reports are ignored and do not reach the order map, so null is returned
	 * for them. For stored orders whose instrument is known, the target comp ID, exchange symbol,
	 * market and segment are copied onto the wrap. Symbol, market and segment filters depend on
	 * this.
	 */
	synchronized SurveillanceOrderWrap updateOrder(ExecutionReport msg, UpdateOp op, String channel) {
		if (!msg.isReject()) {
			SurveillanceOrderWrap wrap = WrapUtil.update(msg, op, orders, msg.getOrderID(), orderUpdater, channel);
			if(wrap!=null) {
				FullInstrumentWrap instrument = getFullInstrument(msg.getSecurityID());
				if (instrument != null) {
					String symbol = instrument.getAltId(SecurityIdSource.EXCHANGE_SYMBOL);
					String marketId = instrument.getMarketId();
					String segmentId = instrument.getMarketSegmentId();
					wrap.update(msg.getTargetCompID(), symbol, marketId, segmentId);
				}
			}
			
			return wrap;
		}
		return null;
	}
	
	/**
	 * Status changes for unknown order IDs are dropped silently.
	 */
	synchronized void updateOrderStatus(String orderId, OrderUpdateOp op) {
		SurveillanceOrderWrap order = getOrder(orderId);
		if (order != null)
			order.updateStatus(op);
	}

	/**
	 * Returns the instrument's exchange-symbol alternative ID, or null when the security is not
	 * stored. Callers run inside synchronized methods.
	 */
	private String getFullInstrumentSymbol(String securityID) {
		FullInstrumentWrap instrument = getFullInstrument(securityID);
		return instrument != null
			? instrument.getAltId(SecurityIdSource.EXCHANGE_SYMBOL)
			: null;
	}
	
	/**
	 * Uses the trade ID as key and falls back to the trade report ID when the trade ID is missing.
	 * Example: a report with tradeID null and reportID "R7" is stored under "R7". The symbol
	 * passed to the wrap is null when the instrument is unknown.
	 */
	synchronized SurveillanceTradeWrap updateTrade(TradeCaptureReport msg, UpdateOp op, String channel) {
		String tradeId = msg.getTradeID();
		String id = tradeId != null ? tradeId : msg.getTradeReportID();
		SurveillanceTradeWrap wrap = WrapUtil.update(msg, op, trades, id, tradeUpdater, channel);
		if (wrap != null)
			wrap.update(getFullInstrumentSymbol(msg.getSecurityID()));
		return wrap;
	}
	
	/**
	 * Ignores trade IDs that are not in the map.
	 */
	synchronized void updateTradeStatus(String tradeId, PrivateTrade.TradeState state)  {
		PrivateTradeWrap trade = getTrade(tradeId);
		if (trade != null) {
			trade.updateStatus(state);
		}
	}
	
	public synchronized List<SurveillanceKillSwitchWrap> getKillSwitches() {
		return new ArrayList<>(killSwitchMap.values());
	}

	/**
	 * The numeric kill switch ID is turned into its string form to match the map's key type. After
	 * WrapUtil.update, the message is passed once more to the returned wrap's update method.
	 */
	public synchronized SurveillanceKillSwitchWrap updateKillSwitch(KillSwitchReport msg, UpdateOp op, String channel) {
		String id = String.valueOf(msg.getKillSwitchId());
		SurveillanceKillSwitchWrap wrap = WrapUtil.update(msg, op, killSwitchMap, id, killSwitchUpdater, channel);
		if (wrap != null) {
			wrap.update(msg);
		}
		return wrap;
	}

	public synchronized SurveillanceKillSwitchWrap getKillSwitch(String id) {
		return killSwitchMap.get(id);
	}
	
	public synchronized int getKillSwitchCount() {
		return killSwitchMap.size();
	}
	
	public synchronized void clearQuotes() {
		quotes.clear();
	}

	public synchronized int getQuoteCount() {
		return quotes.size();
	}

	/**
	 * Unfiltered snapshot of all quotes.
	 */
	public synchronized List<SurveillanceQuoteWrap> getQutes() {
		return new ArrayList<SurveillanceQuoteWrap>(quotes.values());
	}

	public synchronized SurveillanceQuoteWrap getQuote(String quoteId) {
		return quotes.get(quoteId);
	}

	/**
	 * Puts the single segment in a list and delegates with non-exact matching and no account,
	 * party or role filter.
	 */
	public synchronized List<SurveillanceQuoteWrap> getQuotes(String id, String symbol, String member, String marketId,
			String segmentId) {
		List<String> segmentIds = new ArrayList<String>();
		segmentIds.add(segmentId);
		return getQuotes(id,symbol,member,marketId,segmentIds);
	}

	public synchronized List<SurveillanceQuoteWrap> getQuotes(String id, String symbol, String member, String marketId,
			List<String> segmentIds) {
		return getQuotes(id,symbol,member,marketId,segmentIds,false);
	}
	
	public synchronized List<SurveillanceQuoteWrap> getQuotes(String id, String symbol, String member, String marketId,
			List<String> segmentIds, boolean exactMatch) {
		return getQuotes(id, symbol, member, marketId, null, segmentIds, exactMatch, null, null);
	}

	public synchronized List<SurveillanceQuoteWrap> getQuotes(String id, String symbol, String member, String account, String marketId,
			List<String> segmentIds, boolean exactMatch, String partyId, String partyRoleQualifier) {
		List<SurveillanceQuoteWrap> res = new ArrayList<SurveillanceQuoteWrap>();
		for (SurveillanceQuoteWrap quote : quotes.values()) {
			if (matchAllFilters(quote, id, symbol, member,account, marketId, segmentIds, exactMatch, partyId, partyRoleQualifier))
				res.add(quote);
		}

		return res;
	}

	/**
	 * After the store or refresh, copies the instrument's exchange symbol, market and segment onto
	 * the quote when the security is known, so that getQuotes can filter on them.
	 */
	synchronized SurveillanceQuoteWrap updateQuote(QuoteStatusReport msg, UpdateOp op, String channel) {
		SurveillanceQuoteWrap wrap = WrapUtil.update(msg, op, quotes, msg.getQuoteID(), quoteUpdater, channel);
		if (wrap != null) {
			FullInstrumentWrap instrument = getFullInstrument(msg.getSecurityID());
			if (instrument != null) {
				String symbol = instrument.getAltId(SecurityIdSource.EXCHANGE_SYMBOL);
				String marketId = instrument.getMarketId();
				String segmentId = instrument.getMarketSegmentId();
				wrap.update(symbol, marketId, segmentId);
			}
		}

		return wrap;
	}
	
	/**
	 * Always passes UpdateOp.ADD under MAP_KEY, so every price report lands in the one shared
	 * wrap. The updater applies only prices for symbols that are already defined.
	 */
	synchronized ExternalPricesWrap updateExternalPrices(ExternalPriceReport msg,String channel) {
		return WrapUtil.update(msg, UpdateOp.ADD, externalPricesMap , MAP_KEY, externalPriceUpdater, channel);
	}
	
	/**
	 * Definition reports go to the same single wrap as price reports. Whether a symbol is added,
	 * changed or removed is decided by the report's action inside ExternalPriceDefinitionUpdater.
	 */
	synchronized ExternalPricesWrap updateExternalPrices(ExternalPriceDefinitionReport msg,String channel) {
		return WrapUtil.update(msg, UpdateOp.ADD, externalPricesMap , MAP_KEY, externalPriceDefinitionUpdater, channel);
	}

	/**
	 * Searches corporate actions only among this model's stored instruments.
	 */
	@Override
	public synchronized List<CorporateActionWrap> getCorporateActions(SecurityIdSource idType, String idValue) {
		return getCorporateActions(idType, idValue, fullInstruments);
	}

	/**
	 * Convenience overload that runs the full instrument filter with exactMatch false.
	 */
	private boolean matchAllFilters(FullInstrumentWrap instrument, String instrumentId, String xmlKey, String xmlValue,
			boolean xmlFull,
			String marketId, List<String> segmentIds, TradingPhase phase, FinancialStatus financialStatus, ActivationState activationState, Boolean followsSegment, SecurityIdSource altIdType,
			String altIdValue, String symbol) {
		return matchAllFilters(instrument, instrumentId, xmlKey, xmlValue, xmlFull, marketId, segmentIds, phase , financialStatus,  activationState,
				followsSegment, altIdType,
			altIdValue, symbol, false);
	}
	
	/**
	 * Each filter is checked in turn, and a false result stops the rest. The segment check passes
	 * if any listed segment matches, and it is compared with the two-argument matchAttribute
	 * whatever exactMatch is. Instrument ID and market ID honour exactMatch, and the last check
	 * accepts an ISIN or symbol match.
	 */
	private boolean matchAllFilters(FullInstrumentWrap instrument, String instrumentId, String xmlKey, String xmlValue,
			boolean xmlFull,
			String marketId, List<String> segmentIds, TradingPhase phase, FinancialStatus financialStatus, ActivationState activationState, Boolean followsSegment, SecurityIdSource altIdType,
			String altIdValue, String symbol, boolean exactMatch) {
		boolean segmentMatch =false;
		for(String segmentId : segmentIds) {
			if (WrapUtil.matchAttribute(segmentId, instrument.getMarketSegmentId())) {
				segmentMatch=true;
				break;
			}
		}
	 	
		return segmentMatch && WrapUtil.matchAttribute(instrumentId, instrument.getId(),exactMatch)
				&& instrument.matchXML(xmlKey, xmlValue, xmlFull) && WrapUtil.matchAttribute(marketId, instrument.getMarketId(),exactMatch)				
				&& WrapUtil.matchAttribute(phase, instrument.getSecurityState())
				&& instrument.matchFinancialStatus(financialStatus) && matchActivation(instrument, activationState)
				&& WrapUtil.matchAttribute(followsSegment, instrument.getFollowsMarketSegment())
				&& instrument.matchAltIDs(altIdType, altIdValue) && instrument.matchISINOrSymbol(symbol, instrument, exactMatch);
	}

	/**
	 * Like the previous filter without followsSegment and symbol. Here exactMatch is also passed
	 * to the segment comparison and to matchAltIDs.
	 */
	private boolean matchAllFilters(FullInstrumentWrap instrument, String instrumentId, String xmlKey, String xmlValue,
			boolean xmlFull,
			String marketId, List<String> segmentIds, TradingPhase phase, FinancialStatus financialStatus, ActivationState activationState, 
		 SecurityIdSource idType, String idValue, boolean exactMatch) {
		boolean segmentMatch =false;
		for(String segmentId : segmentIds) {
			if (WrapUtil.matchAttribute(segmentId, instrument.getMarketSegmentId(),exactMatch)) {
				segmentMatch=true;
				break;
			}
		}
	 	
		return segmentMatch && WrapUtil.matchAttribute(instrumentId, instrument.getId(),exactMatch)
				&& instrument.matchXML(xmlKey, xmlValue, xmlFull) && WrapUtil.matchAttribute(marketId, instrument.getMarketId(),exactMatch)				
				&& WrapUtil.matchAttribute(phase, instrument.getSecurityState())
				&& instrument.matchFinancialStatus(financialStatus) && matchActivation(instrument, activationState)				
				&& instrument.matchAltIDs(idType, idValue, exactMatch);
	}

	/**
	 * Lifecycle stages an instrument passes through in time order. matchActivation places the
	 * current time between the instrument's timestamps to decide the stage.
	 */
	public enum ActivationState {
		BeforePublication, BeforeActivation, Active, Deactivated, Depublished
	}

	/**
	 * A null state matches every instrument. Bounds are strict, so at the exact activation time an
	 * instrument is neither BeforeActivation nor Active. Example: activation 100, inactivation 0,
	 * now 150: adjustTime turns 0 into Long.MAX_VALUE, so the instrument is Active and never
	 * counts as Deactivated. Publication and activation times are used unadjusted.
	 */
	private boolean matchActivation(FullInstrumentWrap instrument, ActivationState state) {
		if (state !=null ) {
			long now = NativeSystemTime.getSystemTimeMicros();
			switch (state) {
			case BeforePublication:
				return now < instrument.getPublicationTime();
			case BeforeActivation:
				return instrument.getPublicationTime() < now && now < instrument.getActivationTime();
			case Active:
				return instrument.getActivationTime() < now
						&& now < adjustTime(instrument.getInactivationTime());
			case Deactivated:
				return adjustTime(instrument.getInactivationTime()) < now
						&& now < adjustTime(instrument.getUnpublicationTime());
			case Depublished:
				return adjustTime(instrument.getUnpublicationTime()) < now;
			default:
			   break;
			}
		}
			
		return true;
	}

	// A time of zero means "not set" and is treated as never reached
	private long adjustTime(long time) {
		return time != 0 ? time : Long.MAX_VALUE;
	}

	/**
	 * An empty segmentIds list means no order matches. The member check uses the participant ID
	 * when matchProvider is false and the owner trader group ID when it is true; only one of the
	 * two is consulted.
	 */
	private boolean matchAllFilters(SurveillanceOrderWrap order, String orderId, String member, String account, String symbol,
			Set<OrderStatus> statusSet, String marketId, List<String> segmentIds, boolean exactMatch, boolean matchProvider, String partyId, String partyRoleQualifier) {
		boolean segmentMatch =false;
		for(String segmentId : segmentIds) {
			if (WrapUtil.matchAttribute(segmentId, order.getSegmentId(), exactMatch)) {
				segmentMatch=true;
				break;
			}
		}
		boolean partyIdMatch = matchPartyId(order.getPartyIds(), partyId, partyRoleQualifier);
		
		return segmentMatch && partyIdMatch &&
				WrapUtil.matchAttribute(orderId, order.getOrderId(), exactMatch) && 
				(!matchProvider && WrapUtil.matchAttribute(member, order.getParticipantId(), exactMatch) || 
						matchProvider && WrapUtil.matchAttribute(member, order.getOwnerTraderGroupId(), exactMatch)) &&
				WrapUtil.matchAttribute(account, order.getAccount(), exactMatch) && 
				WrapUtil.matchAttribute(symbol, order.getSymbol(), exactMatch) && 
				order.matchStatus(statusSet) &&
				WrapUtil.matchAttribute(marketId, order.getMarketId(), exactMatch);
	}

	/**
	 * Party filters apply to each side separately. The member filter passes if either side's org
	 * matches, and so does the single account filter. securityIdOrSymbol is accepted against
	 * either the symbol or the order book ID. The date bounds and the cancelled flag are checked
	 * last.
	 */
	private boolean matchAllFilters(SurveillanceTradeWrap trade, String tradeId, String securityIdOrSymbol, String buyer, String seller, String member,
			String buyAccount, String sellAccount, String account, Date fromDate, Date toDate, PrivateTrade.TradeCondition tradeCondition, boolean exactMatch, boolean onlyCancelled, boolean matchProvider, String partyIdSell, String partyRoleQualifierSell, String partyIdBuy, String partyRoleQualifierBuy, PrivateTrade.TradeType tradeType, PrivateTrade.MatchType matchType) {
		
		boolean partyIdMatchSell = matchPartyId(trade.getPartyIds(Side.SELL), partyIdSell, partyRoleQualifierSell);
		boolean partyIdMatchBuy = matchPartyId(trade.getPartyIds(Side.BUY),partyIdBuy, partyRoleQualifierBuy);		
		
		return partyIdMatchSell && partyIdMatchBuy && WrapUtil.matchAttribute(tradeId, trade.getTradeId(), exactMatch) && 
				(WrapUtil.matchAttribute(securityIdOrSymbol, trade.getSymbol(), exactMatch) ||
				WrapUtil.matchAttribute(securityIdOrSymbol, trade.getOrderBookId(), exactMatch)) &&
				trade.matchOrg(buyer, Side.BUY, exactMatch, false) && 
				trade.matchOrg(seller, Side.SELL, exactMatch, false) && 
				(trade.matchOrg(member, Side.SELL, exactMatch, matchProvider) || 
					trade.matchOrg(member, Side.BUY, exactMatch, matchProvider)) && 
			    WrapUtil.matchAttribute(buyAccount, trade.getBuySide().getAccount(), exactMatch) && 
			    WrapUtil.matchAttribute(sellAccount, trade.getSellSide().getAccount(), exactMatch) &&
			    (WrapUtil.matchAttribute(account, trade.getBuySide().getAccount(), exactMatch) || 
			    		WrapUtil.matchAttribute(account, trade.getSellSide().getAccount(), exactMatch)) &&
			    compareFromDate(trade, fromDate) && compareToDate(trade, toDate) &&
			    trade.matchTradeCondition(tradeCondition) && WrapUtil.matchAttribute(tradeType, trade.getTradeType()) &&
			    WrapUtil.matchAttribute(matchType, trade.getMatchType()) && compareCancelled(trade, onlyCancelled);
	}
	
	/**
	 * With both partyId and the qualifier missing (partyId null or empty), every list matches.
	 * With a partyId, the list needs one entry with that ID whose role name equals the qualifier,
	 * or any role when the qualifier is null. With only a qualifier, any entry with that role name
	 * matches. An empty list fails both searches. Example: entries [(A, X)] with partyId A and
	 * qualifier null gives true; with qualifier Y it gives false.
	 */
	private boolean matchPartyId(PartyIds<PartyId.ShortCode> list, String partyId, String partyRoleQualifier ){
		boolean partyIdMatch = false;
		
		if (partyId != null && !partyId.equals("")) {
			Iterator iterator = list.iterator();
			PartyId id;
			do {
				if (!iterator.hasNext())
					return partyIdMatch;
				id = (PartyId) iterator.next();
			} while (!id.getId().equals(partyId) || !id.getRoleQualifier().name().equals(partyRoleQualifier) && partyRoleQualifier != null);
			partyIdMatch = true;
		} else if (partyRoleQualifier != null) {
			Iterator iterator = list.iterator();
			PartyId id;
			do {
				if (!iterator.hasNext())
					return partyIdMatch;
				id = (PartyId) iterator.next();
			} while (!id.getRoleQualifier().name().equals(partyRoleQualifier));
			partyIdMatch = true;
		}else {
			partyIdMatch = true;
		}
		
		return partyIdMatch;
	}
	
	/**
	 * Converts the Date's milliseconds to microseconds, the unit of the trade times. A trade is
	 * dropped only if both its trade time and its reporting time are at or before the bound.
	 * Example: from 1000 ms gives 1,000,000; trade time 999,999 with reporting time 1,000,001 is
	 * kept.
	 */
	private boolean compareFromDate(SurveillanceTradeWrap trade, Date fromDate) {
		if (fromDate == null) {
			return true;
		}
		long fromTime = fromDate.getTime() * 1000;
		if (trade.getTradeTime()<=fromTime && trade.getReportingTime() <= fromTime) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Mirror of compareFromDate: a trade is excluded only when both its trade time and its
	 * reporting time are at or after the bound in microseconds.
	 */
	private boolean compareToDate(SurveillanceTradeWrap trade, Date toDate) {
		if (toDate == null) {
			return true;
		}
		long toTime = toDate.getTime() * 1000;
		if (trade.getTradeTime() >= toTime && trade.getReportingTime() >= toTime) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Matches cancelled trades when the flag is true and all other trades when it is false.
	 */
	private boolean compareCancelled(SurveillanceTradeWrap trade, boolean cancelled) {
		if(PrivateTrade.TradeState.CANCELLED == trade.getTradeState()){
			return cancelled;
		}else{
			return !cancelled;
		}
	}

	/**
	 * Same pattern as the order filter, but the member is always compared with the participant ID
	 * and there is no status filter.
	 */
	private boolean matchAllFilters(SurveillanceQuoteWrap quote, String quoteId, String securitySymbol, String member, String account, String marketId, List<String> segmentIds, boolean exactMatch, String partyId, String partyRoleQualifier) {
		boolean segmentMatch =false;
		for(String segmentId : segmentIds) {
			if (WrapUtil.matchAttribute(segmentId, quote.getSegmentId(), exactMatch)) {
				segmentMatch=true;
				break;
			}
		}
		
		boolean partyIdMatch = matchPartyId(quote.getPartyIds(), partyId, partyRoleQualifier);		
		
		return segmentMatch && partyIdMatch && WrapUtil.matchAttribute(quoteId, quote.getQuoteId(), exactMatch) &&
				WrapUtil.matchAttribute(securitySymbol, quote.getSymbol(), exactMatch) &&
				WrapUtil.matchAttribute(member, quote.getParticipantId(), exactMatch) &&
				WrapUtil.matchAttribute(account, quote.getAccount(), exactMatch) && 
				WrapUtil.matchAttribute(marketId, quote.getMarketId(), exactMatch);
	}

	private static class EventInfoUpdater implements WrapUtil.WrapUpdater<EventInfoWrap, TradingSessionEventInfo> {
		@Override
		public EventInfoWrap create(TradingSessionEventInfo msg, String channel) {
			return new EventInfoWrap(msg, channel);
		}

		@Override
		public void update(EventInfoWrap wrap, TradingSessionEventInfo msg) {
			wrap.update(msg);
		}
	}
	/**
	 * Holds all external prices under one wrap. A new wrap gets the first report applied right
	 * after construction.
	 */
	private static class ExternalPriceUpdater implements WrapUtil.WrapUpdater<ExternalPricesWrap, ExternalPriceReport>{
		@Override
		public ExternalPricesWrap create(ExternalPriceReport msg,String channel) {
			final ExternalPricesWrap epw =new ExternalPricesWrap(channel);
			update(epw,msg);
			return epw;
		}

		/**
		 * Prices for symbols that have no definition in the wrap's data map are ignored, so a
		 * definition must arrive before its prices.
		 */
		@Override
		public void update(ExternalPricesWrap externalPrices, ExternalPriceReport msg) {
			for(ExternalPrice externalPrice : msg.getExternalPrices()) {
				ExternalPriceData priceData = externalPrices.getExternalPrices().getDataMap().get(externalPrice.getSymbol());
				if(priceData != null) {
					externalPrices.update(externalPrice);
				}
			}
		}

	}
	/**
	 * Handles additions, changes and removals of price definitions in the single external prices
	 * wrap.
	 */
	private static class ExternalPriceDefinitionUpdater implements WrapUtil.WrapUpdater<ExternalPricesWrap, ExternalPriceDefinitionReport>{
		@Override
		public ExternalPricesWrap create(ExternalPriceDefinitionReport msg,String channel) {
			final ExternalPricesWrap epw =new ExternalPricesWrap(channel);
			update(epw,msg);
			return epw;
		}
		@Override
		public void update(ExternalPricesWrap externalPrices, ExternalPriceDefinitionReport msg) {
			if(!msg.getSymbol().equals("")) {
				ExternalPriceData priceData = externalPrices.getExternalPrices().getDataMap().get(msg.getSymbol());
				if((priceData == null && (msg.getExternalPriceDefinitionAction() == ExternalPriceDefinitionAction.Modify || msg.getExternalPriceDefinitionAction() == ExternalPriceDefinitionAction.Delete)) || (priceData != null && msg.getExternalPriceDefinitionAction() == ExternalPriceDefinitionAction.Add)) {
					return;
				}	
				externalPrices.update(msg,msg.getExternalPriceDefinitionAction());
			}		
		}
	}
	private static class FullInstrumentUpdater implements WrapUtil.WrapUpdater<FullInstrumentWrap, FullSecurity>
	{
		@Override
		public FullInstrumentWrap create(FullSecurity msg, String channel) {
			return new FullInstrumentWrap(msg, channel);
		}
		@Override
		public void update(FullInstrumentWrap wrap, FullSecurity msg) {
			wrap.update(msg);
		}
	}

	private static class TraderGroupUpdater implements WrapUtil.WrapUpdater<TraderGroupInfoWrap, TraderGroupInfo>
	{
		@Override
		public TraderGroupInfoWrap create(TraderGroupInfo msg, String channel) {
			return new TraderGroupInfoWrap(msg, channel);
		}
		@Override
		public void update(TraderGroupInfoWrap wrap, TraderGroupInfo msg) {
			wrap.update(msg);
		}
	}

	private static class UserUpdater implements WrapUtil.WrapUpdater<UserInfoWrap, UserInfo> {
		@Override
		public UserInfoWrap create(UserInfo msg, String channel) {
			return new UserInfoWrap(msg, channel);
		}
		@Override
		public void update(UserInfoWrap wrap, UserInfo msg) {
			wrap.update(msg);
		}
	}

	private static class OrderUpdater implements WrapUtil.WrapUpdater<SurveillanceOrderWrap, ExecutionReport> {
		@Override
		public SurveillanceOrderWrap create(ExecutionReport msg, String channel) {
			return new SurveillanceOrderWrap(msg, channel);
		}
		@Override
		public void update(SurveillanceOrderWrap wrap, ExecutionReport msg) {
			wrap.update(msg);
		}
	}

	/**
	 * Every trade wrap is created and refreshed with MARKET_PLACE as its trade source, and it is
	 * keyed to the report's security ID.
	 */
	private static class TradeUpdater implements WrapUtil.WrapUpdater<SurveillanceTradeWrap, TradeCaptureReport> {
		@Override
		public SurveillanceTradeWrap create(TradeCaptureReport msg, String channel) {
			return new SurveillanceTradeWrap(msg.getSecurityID(), 
					msg, PrivateTradeBuilder.TradeSource.MARKET_PLACE, channel);
		}
		@Override
		public void update(SurveillanceTradeWrap wrap, TradeCaptureReport msg) {
			wrap.update(msg, PrivateTradeBuilder.TradeSource.MARKET_PLACE);
		}
	}

	private static class QuoteUpdater implements WrapUtil.WrapUpdater<SurveillanceQuoteWrap, QuoteStatusReport> {
		@Override
		public SurveillanceQuoteWrap create(QuoteStatusReport msg, String channel) {
			return new SurveillanceQuoteWrap(msg, channel);
		}
		@Override
		public void update(SurveillanceQuoteWrap wrap, QuoteStatusReport msg) {
			wrap.update(msg);
		}
	}

	private static class KillSwitchUpdater implements WrapUtil.WrapUpdater<SurveillanceKillSwitchWrap, KillSwitchReport> {
		@Override
		public SurveillanceKillSwitchWrap create(KillSwitchReport msg, String channel) {
			return new SurveillanceKillSwitchWrap(msg, channel);
		}
		@Override
		public void update(SurveillanceKillSwitchWrap wrap, KillSwitchReport msg) {
			wrap.update(msg);
		}
	}

	/**
	 * Debug output adds only event infos, instruments, trader groups and users to the base model's
	 * listing; orders, trades, quotes, kill switches and prices are not shown.
	 */
	@Override
	protected void dbgAddWraps(StringBuilder buf) {
		super.dbgAddWraps(buf);
		dbgAppend(buf, "event infos", eventInfos);
		dbgAppend(buf, "full instruments", fullInstruments);
		dbgAppend(buf, "trader groups", traderGroups);
		dbgAppend(buf, "users", users);
	}
}
