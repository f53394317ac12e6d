/*
 * Gives callers one query surface over a trader model. Nearly every segment, instrument, trade,
 * order and quote query goes straight to the model that getDelegate returns at call time. The only
 * state the class keeps itself is a pair of maps of deleted orders and quotes. The constructor
 * fills these maps by registering a listener on the service's private channel, and they are read
 * through getDeletedOrder, getDeletedQuote and the ID-filling methods. Several methods append to a
 * list the caller passes in instead of returning a new one, and refreshObject re-fetches the
 * current copy of a wrap according to its runtime type.
 */
package se.fennevik.cf.scs;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.cf.fms.service.CorporateActionWrap;
import se.fennevik.cf.fms.service.InstrumentSearchCriteria;
import se.fennevik.cf.fms.service.InstrumentSearchResult;
import se.fennevik.cf.fms.service.InstrumentWrap;
import se.fennevik.cf.fms.service.MarketModelWrap;
import se.fennevik.cf.fms.service.PrivateOrderWrap;
import se.fennevik.cf.fms.service.PrivateQuoteWrap;
import se.fennevik.cf.fms.service.PrivateTradeWrap;
import se.fennevik.cf.fms.service.QuoteKey;
import se.fennevik.cf.fms.service.SegmentWrap;
import se.fennevik.cf.fms.service.TraderModel;
import se.fennevik.cf.fms.service.TraderService;
import se.fennevik.marketmodel.MktSegmKey;
import se.fennevik.marketmodel.SecurityIdSource;

public class DataModel {

	/**
	 * Source of the model behind every delegating accessor, consulted again on each call through
	 * getDelegate.
	 */
	private final TraderService traderService;
	/**
	 * Supplies the private channel the delete listener is attached to, the public channel scanned
	 * in getMissingSegmentIDs, and the hasState answer.
	 */
	private final NGMConnectionService service;
	/**
	 * The channel listener writes to this map while accessors read it from other threads, hence
	 * the concurrent map with concurrency level 2. A second DELETE for the same order id replaces
	 * the earlier entry.
	 */
	private final Map<String, PrivateOrderWrap> deletedOrders = new ConcurrentHashMap<String, PrivateOrderWrap>(100, 0.75f, 2);
	/**
	 * Same pattern as deletedOrders, keyed by QuoteKey, so a repeated delete of one quote keeps
	 * only the latest wrap.
	 */
	private final Map<QuoteKey, PrivateQuoteWrap> deletedQuotes = new ConcurrentHashMap<QuoteKey, PrivateQuoteWrap>(100, 0.75f, 2);
	
	static final Logger log = LoggerFactory.getLogger(DataModel.class.getName());


	/**
	 * The listener is added during construction, so deletions delivered before this point are not
	 * recorded. The service must be non-null and must return a private channel, or this throws
	 * NullPointerException.
	 */
	DataModel(TraderService traderService, NGMConnectionService service) {
		this.traderService = traderService;
		this.service = service;
		this.service.getPrivateChannel().addPrivateChannelListener(new MyDeleteListener());
	}

	/**
	 * Answers from the connection service, not from the delegate model.
	 */
	public boolean hasState() {
		return service.hasState();
	}

	/**
	 * Fetched on every call instead of kept in a field, so each accessor reads whatever model
	 * traderService returns at that moment.
	 */
	public TraderModel getDelegate() {
		return traderService.getModel();
	}

	public List<SegmentWrap> getSegments(String marketId, String parentId) {
		return  getDelegate().getSegments(marketId, parentId);
	}

	public List<SegmentWrap> getSegments() {
		return  getDelegate().getSegments();
	}

	public Set<MktSegmKey> getSegmentIDs(String marketId, String parentId) {
		return getDelegate().getSegmentIDs(marketId, parentId);
	}

	public Set<MktSegmKey> getSegmentIDs(MktSegmKey segmKey) {
		return getDelegate().getSegmentIDs(segmKey);
	}

	public Set<MktSegmKey> getSegmentIDs(String marketId) {
		return getDelegate().getSegmentIDs( marketId);
	}

	public SegmentWrap getSegment(MktSegmKey id) {
		return getDelegate().getSegment(id);
	}

	public List<InstrumentWrap> getInstruments(String segmentId, String marketId) {
		return getDelegate().getInstruments(segmentId, marketId);
	}

	public List<InstrumentWrap> getInstruments() {
		return getDelegate().getInstruments();
	}

	public List<InstrumentWrap> getInstruments(String instrumentIdText) {
		return getDelegate().getInstruments(instrumentIdText);
	}

	public List<InstrumentWrap> getInstrumentsBySymbolSearched(String instrumentSymbolText) {
		return getDelegate().getInstrumentsBySymbolSearched(instrumentSymbolText);
	}

	public InstrumentSearchResult getInstrumentsBySearchCriteria(InstrumentSearchCriteria searchCriteria) {
		return getDelegate().getInstrumentsBySearchCriteria(searchCriteria);
	}

	public Set<String> getInstrumentIDs(MktSegmKey segment) {
		return getDelegate().getInstrumentIDs(segment);
	}

	/**
	 * A null id short-circuits to null without touching the model.
	 */
	public InstrumentWrap getInstrument(String id) {
		if (id == null)  return null;
		return getDelegate().getInstrument(id);
	}
	/*
	 * Looks up an InstrumentWrap by ISIN directly.
	 * 
	 * @return  Returns null if isin is null.
	 */
	public InstrumentWrap getInstrumentByISIN(String isin) {
		if (isin == null) return null;
		return getDelegate().getInstrumentByISIN(isin);
	}
	
	/*
	 * Returns all instruments with the given ISIN, or null if isin is null.
	 */
	public List<InstrumentWrap> getInstrumentsByISIN(String isin) {
		if (isin == null) return null;
		return getDelegate().getInstrumentsByISIN(isin);
	}

	
	public List<InstrumentWrap> getInstruments(Collection<String> instrumentIds) {
		return getDelegate().getInstruments(instrumentIds);
	}

	public List<CorporateActionWrap> getCorporateActions(SecurityIdSource idType, String idValue) {
		return getDelegate().getCorporateActions(idType, idValue);
	}

	/**
	 * Passes the expiration value through unchanged; the delegate alone decides which trades it
	 * drops.
	 */
	public void trimTrades(long expiration) {
		getDelegate().trimTrades(expiration);
	}

	public List<PrivateTradeWrap> getTrades(String securityId) {
		return getDelegate().getTrades(securityId);
	}

	public List<PrivateTradeWrap> getTrades() {
		return getDelegate().getTrades();
	}

	public Set<String> getTradeIDs() {
		return getDelegate().getTradeIDs();
	}

	public Set<String> getTradeIDs(String securityId) {
		return getDelegate().getTradeIDs(securityId);
	}

	public PrivateTradeWrap getTrade(String tradeId) {
		return getDelegate().getTrade(tradeId);
	}

	/**
	 * Outbox trades are the delegate's initiator-side trades.
	 */
	public List<PrivateTradeWrap> getOutboxTrades(String instrumentId) {
		return getDelegate().getInitiatorTrades(instrumentId);
	}

	public List<PrivateTradeWrap> getOutboxTrades() {
		return getDelegate().getInitiatorTrades();
	}

	public Set<String> getOutboxTradeIDs() {
		return getDelegate().getInitiatorTradeIDs();
	}

	public Set<String> getOutboxTradeIDs(String securityId) {
		return getDelegate().getInitiatorTradeIDs(securityId);
	}

	public PrivateTradeWrap getOutboxTrade(String tradeId) {
		return getDelegate().getInitiatorTrade(tradeId);
	}

	public List<PrivateOrderWrap> getOrders() {
		return getDelegate().getOrders();
	}

	public PrivateOrderWrap getOrder(String orderId) {
		return getDelegate().getOrder(orderId);
	}
	/**
	 * Reads only the local map of deletions, so this returns null for any order that no DELETE
	 * event has named, even if the live model still holds it.
	 */
	public PrivateOrderWrap getDeletedOrder(String orderId) {
		return this.deletedOrders.get(orderId);
	}
	
	public PrivateQuoteWrap getDeletedQuote(QuoteKey quoteKey) {
		return this.deletedQuotes.get(quoteKey);
	}
	

	public PrivateQuoteWrap getQuote(QuoteKey quoteID) {
		return getDelegate().getQuote(quoteID);
	}

	public Set<QuoteKey> getQuoteIDs() {
		return getDelegate().getQuoteIDs();
	}

	public List<PrivateQuoteWrap> getQuotes() {
		return getDelegate().getQuotes();
	}

	public List<PrivateQuoteWrap> getQuotes(String securityId) {
		return getDelegate().getQuotes(securityId);
	}


	public Set<String> getOrderIDs() {
		return getDelegate().getOrderIDs();
	}

	public List<PrivateOrderWrap> getOrders(String securityId) {
		return getDelegate().getOrders(securityId);
	}

	public Set<String> getOrderIDs(String instrumentId) {
		return getDelegate().getOrderIDs(instrumentId);
	}

	/**
	 * Appends to the caller's list without clearing it first, so ids already in the list can end
	 * up duplicated.
	 */
	public void getDeletedOrderIDs(List<String> toBeFilled) {
		toBeFilled.addAll(this.deletedOrders.keySet());
	}
	
	public void getDeletedQuoteIDs(List<QuoteKey> toBeFilled) {
		toBeFilled.addAll(this.deletedQuotes.keySet());
	}

	/**
	 * Inbox trades are the delegate's acceptor-side trades.
	 */
	public List<PrivateTradeWrap> getInboxTrades(String instrumentId) {
		return getDelegate().getAcceptorTrades(instrumentId);
	}

	public List<PrivateTradeWrap> getInboxTrades() {
		return getDelegate().getAcceptorTrades();
	}

	public Set<String> getInboxTradeIDs() {
		return getDelegate().getAcceptorTradeIDs();
	}

	public Set<String> getInboxTradeIDs(String instrumentId) {
		return getDelegate().getAcceptorTradeIDs(instrumentId);
	}

	public PrivateTradeWrap getInboxTrade(String tradeId) {
		return getDelegate().getAcceptorTrade(tradeId);
	}

	/**
	 * Inserts one MktSegmKey for each segment without a parent, using binary search so that the
	 * list stays sorted by MktSegmKeyComparator. The list must already be sorted that way, and an
	 * empty list works. It must not already contain one of these keys: a found index turns
	 * negative below, and add then throws IndexOutOfBoundsException.
	 */
	public void sortedTopSegmentKeys(List<MktSegmKey> toPopulate) {
		List<SegmentWrap> all = getDelegate().getSegments();
		Comparator<MktSegmKey> segmentSorter = new MktSegmKeyComparator();

		for (SegmentWrap sw : all) {
			if (sw.getParentSegmentId() == null) {
				MktSegmKey key = new MktSegmKey(sw.getMarketId(), sw.getSegmentId());
				int index = Collections.binarySearch(toPopulate, key, segmentSorter);
				// binarySearch returns -(insertion point) - 1 when the key is absent, so a result
				// of -3 becomes -1 * (-3 + 1) = 2, and the key goes in at index 2.
				index = -1 * (index+1); // generate an insertion point
				toPopulate.add(index, key);
			}
		}
	}


	/**
	 * Shared stateless comparators, reused by sortedChildrenForSegment instead of allocating new
	 * ones per call.
	 */
	public static final InstrumentWrapComparator instComp = new InstrumentWrapComparator();
	public static final SegmentWrapComparator segmComp = new SegmentWrapComparator();


	/**
	 * Appends the segment's direct children: first its instruments sorted by exchange symbol or
	 * id, then its child segments sorted by segmComp. Both lists from the delegate are sorted in
	 * place.
	 */
	public void sortedChildrenForSegment(List<MarketModelWrap> toPopulate, MktSegmKey key) {
		// Instruments are looked up with the segment id first and the market id second, the
		// reverse of the getSegments call below.
		List<InstrumentWrap> instrs = getInstruments(key.getSegmentId(), key.getMarketId());
		Collections.sort(instrs, instComp);
		List<SegmentWrap> segmnts = getSegments(key.getMarketId(), key.getSegmentId());
		Collections.sort(segmnts, segmComp);
		toPopulate.addAll(instrs);
		toPopulate.addAll(segmnts);
	}

	public void getOrderIDs(List<String> toPopulate) {
		toPopulate.addAll(getOrderIDs());
	}


	/**
	 * Confirmed trades here are exactly the delegate's getTradeIDs set; inbox and outbox trade ids
	 * are not included.
	 */
	public void getConfirmedTradeIDs(List<String> keys) {
		keys.addAll(getTradeIDs());
	}


	/**
	 * Returns an empty set as soon as any segment channel among the public channel's children
	 * reports isSynchronized(true). Otherwise it collects the market/segment key of each
	 * instrument whose segment is absent from the model. For example, an instrument in market M
	 * and segment S with no segment stored under (M, S) adds that key.
	 */
	public Collection<MktSegmKey> getMissingSegmentIDs() {
		Channel pub = service.getPublicChannel();
		for (Channel c : pub.getChildChannels()) {
			// Every child of the public channel is cast to PublicChannel, so any other Channel
			// type here throws ClassCastException.
			PublicChannel pc = (PublicChannel)c;
			if (pc.isSegmentChannel()) {
				if (pc.isSynchronized(true)) {
					return Collections.emptySet();
				}
			}
		}
		List<InstrumentWrap> allInstruments = getInstruments();
		Set<MktSegmKey> missing = new HashSet<>();

		for (InstrumentWrap iw : allInstruments) {
			String segmID = iw.getMarketSegmentId();
			MktSegmKey key = new MktSegmKey(iw.getMarketId(), segmID);
			SegmentWrap sw = getSegment(key);
			if (sw == null) {
				missing.add(key);
			}
		}

		return missing;
	}


	/**
	 * Returns whatever the model now holds for the wrap's identity, which may be a different
	 * object from the argument, or null if the delegate has none. The instanceof order decides
	 * which branch a wrap matching several types takes.
	 */
	public MarketModelWrap refreshObject(MarketModelWrap wrap) {
		if (wrap instanceof PrivateOrderWrap) {
			return getOrder(((PrivateOrderWrap)wrap).getOrderId());
		}
		else if (wrap instanceof PrivateTradeWrap) {
			PrivateTradeWrap ptw = (PrivateTradeWrap) wrap;
			// Marketplace trades are looked up by trade id, while acceptor and initiator trades
			// are looked up by trade report id. A trade that matches none of the three flags
			// yields null.
			if (ptw.isMarketplaceRelated()) {
				return getTrade(ptw.getTradeId());
			}
			if (ptw.isAcceptorRelated()) {
				return getInboxTrade(ptw.getTradeReportId());
			}
			if (ptw.isInitiatorRelated()) {
				return getOutboxTrade(ptw.getTradeReportId());
			}
			return null;
		}
		else if (wrap instanceof InstrumentWrap) {
			InstrumentWrap iw = (InstrumentWrap) wrap;
			return getInstrument(iw.getId());
		}
		else if (wrap instanceof SegmentWrap) {
			SegmentWrap sw = (SegmentWrap) wrap;
			return getSegment(new MktSegmKey(sw.getMarketId(), sw.getSegmentId()));
		}
		else if (wrap instanceof PrivateQuoteWrap) {
			return getQuote(((PrivateQuoteWrap)wrap).getQuoteKey());
		}
		// A null wrap fails every instanceof test and reaches this line, where wrap.getClass()
		// throws NullPointerException instead of IllegalArgumentException.
		throw new IllegalArgumentException(wrap.getClass() + " not supported");

	}

	public void getQuoteIDs(List<QuoteKey> toPopulate) {
		toPopulate.addAll(getQuoteIDs());
	}
	
	/*
	 * Listener for updates that has to do with Orders/Quotes so we can get delete events and put them into Model(Map)
	 */
	private class MyDeleteListener implements PrivateChannelListener {
		/**
		 * The deleted-order and deleted-quote maps are not emptied on a model clear, so they keep
		 * entries recorded before it.
		 */
		@Override
		public void modelCleared(PrivateChannel source) {
			// do nothing
		}

		@Override
		public void orderReceived(PrivateChannel channel, UpdateOp operation, PrivateOrderWrap order, EventType eventType) {
			// Only DELETE operations are recorded, whatever the event type, so a delete arriving
			// in a snapshot is stored the same way as a single one.
			if (operation == UpdateOp.DELETE) {
			    if (order == null) {
			        log.warn("Order is null on DELETE event");
					return;
                }
				deletedOrders.put(order.getOrderId(), order);
				log.trace("Added Deleted Order {} to Model. We have {} deleted orders in model", order.toLogString(), deletedOrders.size());
			}
		}

		@Override
		public void tradeReceived(PrivateChannel channel, UpdateOp operation, PrivateTradeWrap trade, EventType eventType) {
			// do nothing here
		}

		@Override
		public void tradeReportReceived(PrivateChannel channel, UpdateOp operation, PrivateTradeWrap trade, EventType eventType) {
			// do nothing here
		}

		@Override
		public void quoteReceived(PrivateChannel channel, UpdateOp operation, PrivateQuoteWrap quote, EventType eventType) {
			// Mirrors orderReceived: a null quote is logged and skipped, and a non-null one is
			// stored under its QuoteKey.
			if (operation == UpdateOp.DELETE) {
			    if (quote == null) {
                    log.warn("Quote is null on DELETE event");
					return;
                }
                deletedQuotes.put(quote.getQuoteKey(), quote);
                log.trace("Added Deleted Quote {} to Model. We have {} deleted quotes in model", quote.toLogString(), deletedQuotes.size());
			}
		}

	}

}
