// The exchange stand-in: answers of the public channel's requests (segments, instruments, statuses, corporate actions) and its update commands.
package exchange.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.fix.messages.BusinessMessageReject;
import se.fennevik.fix.messages.CorporateActionReport;
import se.fennevik.fix.messages.CorporateActionRequest;
import se.fennevik.fix.messages.MarketDefinition;
import se.fennevik.fix.messages.MarketDefinitionRequest;
import se.fennevik.fix.messages.MarketSegment;
import se.fennevik.fix.messages.RelatedSym;
import se.fennevik.fix.messages.Security;
import se.fennevik.fix.messages.SecurityDefinitionUpdateReport;
import se.fennevik.fix.messages.SecurityList;
import se.fennevik.fix.messages.SecurityListRequest;
import se.fennevik.fix.messages.SecurityMassStatusRequest;
import se.fennevik.fix.messages.SecurityStatus;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.fix.messages.TradingSessionStatus;
import se.fennevik.fix.messages.TradingSessionStatusRequest;
import se.fennevik.fix.messages.enumeration.ActionResult;
import se.fennevik.fix.messages.enumeration.SecurityMoveIndicator;
import se.fennevik.fix.messages.enumeration.SecurityRequestResult;
import se.fennevik.fix.messages.enumeration.SecurityTradingStatus;
import se.fennevik.fix.messages.enumeration.SubscriptionRequestType;
import se.fennevik.fix.messages.enumeration.TradSesStatus;
import se.fennevik.fix.messages.enumeration.UpdateAction;

/**
 * The public requests, answered from the market: the data file's segments, instruments, statuses
 * and corporate actions, as changed since by the commands. Each snapshot ends with a message
 * flagged last ('Y') carrying the request id; an empty one with a dummy (id "1"). A request without
 * its id, or with a subscription other than a snapshot, gets the reject form its receiver handles.
 * Users that made a public request get the updates the commands push:
 * <ul>
 * <li>{@code status <MarketID> <MarketSegmentID> <TradSesStatus>}: a segment's phase;</li>
 * <li>{@code status <SecurityID> <SecurityTradingStatus>}: an instrument's status;</li>
 * <li>{@code instrument add|change Key=Value ...} (keys of the data file, SecurityID first): a
 * change of segment is a move, sent as a delete and an add flagged as a move;</li>
 * <li>{@code instrument remove <SecurityID>};</li>
 * <li>{@code corpaction Key=Value ...}: a corporate action added or changed.</li>
 * </ul>
 */
public final class PublicHandler implements Handler {

	private static final Logger log = LoggerFactory.getLogger(PublicHandler.class.getName());
	private static final String DUMMY_ID = "1";
	private static final int LAST = 'Y';
	/** At most this many instruments a SecurityList fragment. */
	private static final int FRAGMENT = 2;
	/** FIX SecurityIDSource of an ISIN. */
	private static final int ISIN = '4';
	/** FIX BusinessRejectReason: conditionally required field missing. */
	private static final int FIELD_MISSING = 5;
	private static final String[] SEGMENT_KEYS = { "MarketID", "MarketSegmentID", "ParentMktSegmID", "MarketSegmentDesc", "Currency",
			"RoundLot", "MinTradeVol" };
	private static final String[] INSTRUMENT_KEYS = { "SecurityID", "Symbol", "ISIN", "MarketID", "MarketSegmentID", "Currency", "RoundLot",
			"MinTradeVol" };
	private static final String[] CORPACTION_KEYS = { "CorpActionID", "SecurityID", "Description", "Dividend", "ExecutionTime" };

	/** Keyed MarketSegmentID@MarketID, in file order (parents first). */
	private Map<String, Map<String, String>> segments;
	private Map<String, Map<String, String>> instruments;
	private Map<String, Map<String, String>> corpActions;
	private final Map<String, TradSesStatus> segmentStatus = new HashMap<String, TradSesStatus>();
	private final Map<String, SecurityTradingStatus> instrumentStatus = new HashMap<String, SecurityTradingStatus>();
	/** The users that made a public request: they get the updates. */
	private final Set<String> subscribers = ConcurrentHashMap.newKeySet();

	/** The market as the data file gives it, on first use. */
	private synchronized void load(ExchangeData data) {
		if (segments != null)
			return;
		segments = new LinkedHashMap<String, Map<String, String>>();
		instruments = new LinkedHashMap<String, Map<String, String>>();
		corpActions = new LinkedHashMap<String, Map<String, String>>();
		for (ExchangeData.Rec r : data.list("segment"))
			segments.put(r.get("MarketSegmentID") + "@" + r.get("MarketID"), fields(r, SEGMENT_KEYS));
		for (ExchangeData.Rec r : data.list("instrument"))
			instruments.put(r.get("SecurityID"), fields(r, INSTRUMENT_KEYS));
		for (ExchangeData.Rec r : data.list("corpaction"))
			corpActions.put(r.get("CorpActionID"), fields(r, CORPACTION_KEYS));
		for (ExchangeData.Rec r : data.list("status")) {
			if (r.get("TradSesStatus") != null)
				segmentStatus.put(r.get("MarketSegmentID") + "@" + r.get("MarketID"), TradSesStatus.valueOf(r.get("TradSesStatus")));
			else
				instrumentStatus.put(r.get("SecurityID"), SecurityTradingStatus.valueOf(r.get("SecurityTradingStatus")));
		}
	}

	private static Map<String, String> fields(ExchangeData.Rec r, String[] keys) {
		Map<String, String> f = new HashMap<String, String>();
		for (String k : keys)
			if (r.get(k) != null)
				f.put(k, r.get(k));
		return f;
	}

	@Override
	public synchronized boolean handle(Conn conn, StandardHeader msg) {
		load(conn.getExchange().data);
		if (msg instanceof MarketDefinitionRequest) {
			MarketDefinitionRequest req = (MarketDefinitionRequest) msg;
			if (isMissing(req.getMarketReqID()) || req.getSubscriptionRequestType() != SubscriptionRequestType.Snapshot) {
				BusinessMessageReject rej = new BusinessMessageReject();
				rej.setBusinessRejectRefID(req.getMarketReqID());
				rej.setBusinessRejectReasonValue(FIELD_MISSING);
				rej.setText("MarketReqID and a snapshot SubscriptionRequestType required");
				conn.send(rej);
			} else {
				List<MarketDefinition> l = new ArrayList<MarketDefinition>();
				for (Map<String, String> s : segments.values())
					l.add(segment(s));
				if (l.isEmpty())
					l.add(segment(Map.of("MarketSegmentID", DUMMY_ID)));
				for (MarketDefinition m : l)
					m.setMarketReqID(req.getMarketReqID());
				l.get(l.size() - 1).setLastRptRequestedValue(LAST);
				sendAll(conn, l);
			}
		} else if (msg instanceof TradingSessionStatusRequest) {
			TradingSessionStatusRequest req = (TradingSessionStatusRequest) msg;
			List<TradingSessionStatus> l;
			if (isMissing(req.getTradSesReqID()) || req.getSubscriptionRequestType() != SubscriptionRequestType.Snapshot) {
				l = List.of(segmentStatus(DUMMY_ID, TradSesStatus.RequestRejected));
				l.get(0).setText("TradSesReqID and a snapshot SubscriptionRequestType required");
			} else {
				// A status of no segment only closes the snapshot: the receiver finds no segment.
				l = statuses(segments.keySet(), segmentStatus, PublicHandler::segmentStatus);
			}
			for (TradingSessionStatus m : l)
				m.setTradSesReqID(req.getTradSesReqID());
			l.get(l.size() - 1).setLastRptRequestedValue(LAST);
			sendAll(conn, l);
		} else if (msg instanceof SecurityListRequest) {
			String id = ((SecurityListRequest) msg).getSecurityReqID();
			List<RelatedSym> syms = new ArrayList<RelatedSym>();
			for (Map<String, String> i : instruments.values())
				syms.add(instrument(new RelatedSym(), i));
			if (isMissing(id))
				syms.clear();
			int n = 0;
			do {
				SecurityList list = new SecurityList();
				list.setSecurityReqID(id);
				list.setSecurityRequestResult(isMissing(id) ? SecurityRequestResult.InvalidOrUnsupportedRequest : SecurityRequestResult.ValidRequest);
				list.setRelatedSym(new ArrayList<RelatedSym>(syms.subList(n, Math.min(n + FRAGMENT, syms.size()))));
				n += FRAGMENT;
				if (n >= syms.size())
					list.setLastFragmentValue(LAST);
				conn.send(list);
			} while (n < syms.size());
		} else if (msg instanceof SecurityMassStatusRequest) {
			String id = ((SecurityMassStatusRequest) msg).getSecurityStatusReqID();
			List<SecurityStatus> l = isMissing(id) ? List.of(instrumentStatus(DUMMY_ID, SecurityTradingStatus.RequestReject))
					: statuses(instruments.keySet(), instrumentStatus, PublicHandler::instrumentStatus);
			for (SecurityStatus m : l)
				m.setSecurityStatusReqID(id);
			l.get(l.size() - 1).setLastRptRequestedValue(LAST);
			sendAll(conn, l);
		} else if (msg instanceof CorporateActionRequest) {
			String id = ((CorporateActionRequest) msg).getCorpActionReqID();
			List<CorporateActionReport> l = new ArrayList<CorporateActionReport>();
			if (isMissing(id)) {
				l.add(new CorporateActionReport());
				l.get(0).setCorpActionResult(ActionResult.Rejected);
			} else {
				for (Map<String, String> ca : corpActions.values())
					l.add(corpAction(ca));
				// Without a CorpActionID the report only closes the snapshot.
				if (l.isEmpty())
					l.add(new CorporateActionReport());
			}
			for (CorporateActionReport m : l)
				m.setCorpActionReqID(id);
			l.get(l.size() - 1).setLastRptRequestedValue(LAST);
			sendAll(conn, l);
		} else {
			return false;
		}
		subscribers.add(conn.getUser().get("name"));
		return true;
	}

	private static boolean isMissing(String reqId) {
		return reqId == null || reqId.isEmpty();
	}

	/** The statuses of the objects that have one, in the objects' order; if none, one of the dummy id. */
	private static <S, M> List<M> statuses(Set<String> keys, Map<String, S> status, BiFunction<String, S, M> make) {
		List<M> l = new ArrayList<M>();
		for (String key : keys)
			if (status.containsKey(key))
				l.add(make.apply(key, status.get(key)));
		if (l.isEmpty())
			l.add(make.apply(DUMMY_ID, null));
		return l;
	}

	private static void sendAll(Conn conn, List<? extends StandardHeader> msgs) {
		for (StandardHeader m : msgs)
			conn.send(m);
	}

	private static <N> N number(String value, Function<String, N> parse) {
		return value == null ? null : parse.apply(value);
	}

	private static MarketDefinition segment(Map<String, String> s) {
		MarketDefinition m = new MarketDefinition();
		m.setMarketID(s.get("MarketID"));
		m.setMarketSegmentID(s.get("MarketSegmentID"));
		m.setParentMktSegmID(s.get("ParentMktSegmID"));
		m.setMarketSegmentDesc(s.get("MarketSegmentDesc"));
		m.setCurrency(s.get("Currency"));
		m.setRoundLot(number(s.get("RoundLot"), Long::valueOf));
		m.setMinTradeVol(number(s.get("MinTradeVol"), Integer::valueOf));
		return m;
	}

	/** The status of a segment keyed MarketSegmentID@MarketID, or of none. */
	private static TradingSessionStatus segmentStatus(String key, TradSesStatus status) {
		TradingSessionStatus m = new TradingSessionStatus();
		int at = key.indexOf('@');
		m.setMarketSegmentID(at < 0 ? key : key.substring(0, at));
		m.setMarketID(at < 0 ? null : key.substring(at + 1));
		m.setTradSesStatus(status);
		return m;
	}

	/** The ISIN goes as the alternative id with source ISIN ('4'). */
	private static <M extends Security> M instrument(M m, Map<String, String> i) {
		m.setSecurityID(i.get("SecurityID"));
		MarketSegment seg = new MarketSegment();
		seg.setMarketID(i.get("MarketID"));
		seg.setMarketSegmentID(i.get("MarketSegmentID"));
		m.setMarketSegments(new ArrayList<MarketSegment>(List.of(seg)));
		m.setSymbol(i.get("Symbol"));
		if (i.get("ISIN") != null) {
			m.setSecurityAltID(i.get("ISIN"));
			m.setSecurityAltIDSourceValue(ISIN);
		}
		m.setCurrency(i.get("Currency"));
		m.setRoundLot(number(i.get("RoundLot"), Long::valueOf));
		m.setMinTradeVol(number(i.get("MinTradeVol"), Integer::valueOf));
		return m;
	}

	private static SecurityStatus instrumentStatus(String securityId, SecurityTradingStatus status) {
		SecurityStatus m = new SecurityStatus();
		m.setSecurityID(securityId);
		m.setSecurityTradingStatus(status);
		return m;
	}

	private static CorporateActionReport corpAction(Map<String, String> ca) {
		CorporateActionReport m = new CorporateActionReport();
		m.setCorpActionID(ca.get("CorpActionID"));
		m.setSecurityID(ca.get("SecurityID"));
		m.setDescription(ca.get("Description"));
		m.setDividend(number(ca.get("Dividend"), BigDecimal::new));
		m.setExecutionTime(number(ca.get("ExecutionTime"), Long::valueOf));
		return m;
	}

	@Override
	public synchronized boolean command(ExchangeStub exchange, String[] words) {
		load(exchange.data);
		// Each user gets messages of its own: a session keeps the objects it sent.
		List<Supplier<StandardHeader>> push = new ArrayList<Supplier<StandardHeader>>();
		String error = null;
		if (words[0].equals("status") && words.length == 4) {
			String key = words[2] + "@" + words[1];
			TradSesStatus status = enumValue(TradSesStatus.class, words[3]);
			if (!segments.containsKey(key) || status == null) {
				error = "Unknown segment or TradSesStatus";
			} else {
				segmentStatus.put(key, status);
				push.add(() -> segmentStatus(key, status));
			}
		} else if (words[0].equals("status") && words.length == 3) {
			SecurityTradingStatus status = enumValue(SecurityTradingStatus.class, words[2]);
			if (!instruments.containsKey(words[1]) || status == null) {
				error = "Unknown instrument or SecurityTradingStatus";
			} else {
				instrumentStatus.put(words[1], status);
				push.add(() -> instrumentStatus(words[1], status));
			}
		} else if (words[0].equals("instrument") && words.length == 3 && words[1].equals("remove")) {
			Map<String, String> i = instruments.remove(words[2]);
			if (i == null) {
				error = "Unknown instrument";
			} else {
				instrumentStatus.remove(words[2]);
				push.add(() -> instrumentUpdate(i, UpdateAction.Delete, null));
			}
		} else if (words[0].equals("instrument") && words.length > 2 && (words[1].equals("add") || words[1].equals("change"))) {
			Map<String, String> given = keyValues(words, 2);
			Map<String, String> old = instruments.get(given.get("SecurityID"));
			Map<String, String> i = new HashMap<String, String>(old == null ? Map.of() : old);
			i.putAll(given);
			if (given.get("SecurityID") == null || (old == null) != words[1].equals("add")) {
				error = words[1].equals("add") ? "SecurityID missing or known" : "Unknown instrument";
			} else if (!segments.containsKey(i.get("MarketSegmentID") + "@" + i.get("MarketID"))) {
				error = "Unknown segment";
			} else {
				instruments.put(i.get("SecurityID"), i);
				if (old == null) {
					push.add(() -> instrumentUpdate(i, UpdateAction.Add, null));
				} else if (i.get("MarketSegmentID").equals(old.get("MarketSegmentID")) && i.get("MarketID").equals(old.get("MarketID"))) {
					push.add(() -> instrumentUpdate(i, UpdateAction.Modify, null));
				} else {
					push.add(() -> instrumentUpdate(old, UpdateAction.Delete, SecurityMoveIndicator.Yes));
					push.add(() -> instrumentUpdate(i, UpdateAction.Add, SecurityMoveIndicator.Yes));
				}
			}
		} else if (words[0].equals("corpaction") && words.length > 1) {
			Map<String, String> ca = keyValues(words, 1);
			if (ca.get("CorpActionID") == null || !instruments.containsKey(ca.get("SecurityID"))) {
				error = "CorpActionID missing or unknown SecurityID";
			} else {
				UpdateAction action = corpActions.put(ca.get("CorpActionID"), ca) == null ? UpdateAction.Add : UpdateAction.Modify;
				push.add(() -> {
					CorporateActionReport m = corpAction(ca);
					m.setCorpUpdateActionValue(action.getValue());
					return m;
				});
			}
		} else {
			return false;
		}
		if (error != null) {
			log.warn("{}: {}", error, String.join(" ", words));
			return true;
		}
		int n = 0;
		for (String user : subscribers) {
			boolean sent = false;
			for (Supplier<StandardHeader> m : push)
				sent = exchange.push(user, m.get());
			n += sent ? 1 : 0;
		}
		log.info("{}: sent to {} user(s)", words[0], n);
		return true;
	}

	private static SecurityDefinitionUpdateReport instrumentUpdate(Map<String, String> i, UpdateAction action, SecurityMoveIndicator move) {
		SecurityDefinitionUpdateReport m = instrument(new SecurityDefinitionUpdateReport(), i);
		m.setSecurityUpdateActionValue(action.getValue());
		m.setSecurityMoveIndicator(move);
		return m;
	}

	private static Map<String, String> keyValues(String[] words, int from) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = from; i < words.length; i++) {
			int eq = words[i].indexOf('=');
			if (eq > 0)
				m.put(words[i].substring(0, eq), words[i].substring(eq + 1));
		}
		return m;
	}

	private static <E extends Enum<E>> E enumValue(Class<E> type, String name) {
		try {
			return Enum.valueOf(type, name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
