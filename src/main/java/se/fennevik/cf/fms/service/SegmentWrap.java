/*
 * Wraps one MarketSegment as its mutable state and guards reads and writes with this object's
 * monitor. Inbound Market messages are copied into the segment through MarketSegmentBuilder.
 * Trading-status messages set the phase, and the full variant also sets the halt reason. Field
 * getters read the live segment under the lock, while copy returns a new segment built from it.
 * The wrapper also builds definition update requests from the current state and keeps two previous
 * ids whose getters take no lock.
 */
package se.fennevik.cf.fms.service;

import se.fennevik.fix.messages.FullMarket;
import se.fennevik.fix.messages.FullMarketDefinitionUpdateRequest;
import se.fennevik.fix.messages.FullTradingSessionStatus;
import se.fennevik.fix.messages.Market;
import se.fennevik.fix.messages.TradingSessionStatus;
import se.fennevik.fix.messages.enumeration.UpdateAction;
import se.fennevik.marketmodel.HaltReason;
import se.fennevik.marketmodel.MarketSegment;
import se.fennevik.marketmodel.TradingPhase;
import se.fennevik.marketmodel.builder.EnumUtil;
import se.fennevik.marketmodel.builder.MarketSegmentBuilder;

/**
 * The market segment abstraction of the API.
 */
public class SegmentWrap extends MarketModelWrap {

	private final MarketSegment marketSegment;

	private String prevParent;
	private String prevMkt;
	
	/**
	 * Stores the caller's segment itself, so changes the caller makes to it afterwards do not go
	 * through this object's lock.
	 */
	public SegmentWrap(MarketSegment marketSegment) {
		this.marketSegment = marketSegment;
	}

	/**
	 * Starts from an empty segment and fills it from the first message; the channel goes to
	 * MarketModelWrap.
	 */
	SegmentWrap(Market msg, String channel) {
		super(channel);
		marketSegment = new MarketSegment();
		update(msg);
	}
	
	MarketSegment getMarketSegment() {
		return marketSegment;
	}
	
	/**
	 * Each call builds a new TradingRulesWrap tagged with this wrapper's source channel.
	 */
	public synchronized TradingRulesWrap getTradingRulesWrapWithDefaults() {
		return new TradingRulesWrap(marketSegment.getTradingRulesWithDefaults(), getSourceChannel());
	}

	public synchronized TradingRulesWrap getTradingRulesWrap() {
		return new TradingRulesWrap(marketSegment.getTradingRules(), getSourceChannel());
	}
	
	/**
	 * Operation without synchronization.
	 * @see #setPrevParent(String)
	 */
	public String getPrevParent() {
		return prevParent;
	}
	
	/**
	 * @see #getPrevParent()
	 */
	public synchronized void setPrevParent(String id) {
		this.prevParent = id;
	}

	/**
	 * Operation without synchronization.
	 * @see #setPrevMarket(String)
	 */
	public String getPrevMarket() {
		return prevMkt;
	}
	
	/**
	 * @see #getPrevMarket()
	 */
	public synchronized void setPrevMarket(String id) {
		this.prevMkt = id;
	}
	
	/**
	 * Each getter below takes the lock separately, so two calls may straddle an update; copy gives
	 * one consistent view of all fields.
	 */
	public synchronized MarketSegment copy() {
		return new MarketSegment(marketSegment);
	}
	
	/**
	 * @see #copy()
	 */
	public synchronized String getDescription() {
		return marketSegment.getDescription();
	}
	
	/**
	 * @see #copy()
	 */
	public synchronized String getMarketId() {
		return marketSegment.getMarketId();
	}
	
	/**
	 * @see #copy()
	 */
	public synchronized String getParentSegmentId() {
		return marketSegment.getParentSegmentId();
	}
	
	/**
	 * @see #copy()
	 */
	public synchronized int getRevision() {
		return marketSegment.getRevision();
	}
	
	/**
	 * @see #copy()
	 */
	public synchronized String getSegmentId() {
		return marketSegment.getSegmentId();
	}
	
	/**
	 * Deprecated.
	 * @see #copy()
	 */
	@Deprecated
	public synchronized String getTradedCurrency() {
		return marketSegment.getTradedCurrency();
	}
	
	/**
	 * @see #copy()
	 */
	public synchronized TradingPhase getTradingSessionStatus() {
		return marketSegment.getTradingSessionStatus();
	}
	
	/**
	 * @see #copy()
	 */
	public synchronized HaltReason getHaltReason() {
		return marketSegment.getHaltReason();
	}

	@Override
	public synchronized String toString() {
		// Shows market id then segment id, e.g. market "M1" and segment "S2" give "M1: S2".
		return getMarketId() + ": " + getSegmentId();
	}

	@Override
	public synchronized String toLogString() {
		return getMarketId() + ": " + getSegmentId();
	}

	@Override
	public synchronized String toPresentationString() {
		String desc = getDescription();
		// A null or empty description falls back to toString, so description "" still shows "M1:
		// S2".
		return (desc != null && desc.length() > 0 ? desc : toString());
	}

	synchronized FullMarketDefinitionUpdateRequest createFullMarketDefinitionUpdateRequest(String reqId, int action) {
		// The int action is mapped to an UpdateAction by value before the request is built from
		// the live segment.
		return MarketSegmentBuilder.createFullMarketDefinitionUpdateRequest(marketSegment,UpdateAction.getUpdateActionByValue(action), reqId);
	}
	
	synchronized void update(Market msg) {
		// Overloads are chosen at compile time, so the cast is what routes a FullMarket to the
		// full copy instead of the plain Market one.
		if (msg instanceof FullMarket) {
			MarketSegmentBuilder.copy((FullMarket) msg, marketSegment);
		}
		else {
			MarketSegmentBuilder.copy(msg, marketSegment);
		}
    }
	
	synchronized void updateStatus(TradingSessionStatus msg) {
		// The halt reason is left as it was; only the FullTradingSessionStatus variant changes it.
		TradingPhase phase = EnumUtil.tradingPhaseFromFixTradSesStat(msg.getTradSesStatus());
		marketSegment.setTradingSessionStatus(phase);
    }
	
	synchronized void updateStatus(FullTradingSessionStatus msg) {
		TradingPhase phase = EnumUtil.tradingPhaseFromFixTradSesStat(msg.getTradSesStatus());
		marketSegment.setTradingSessionStatus(phase);
		HaltReason haltReason = EnumUtil.haltReasonFromFix(msg.getHaltReason());
		marketSegment.setHaltReason(haltReason);
    }
	
}
