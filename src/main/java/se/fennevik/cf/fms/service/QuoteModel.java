package se.fennevik.cf.fms.service;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.fix.messages.Quote;
import se.fennevik.fix.messages.QuoteCancel;
import se.fennevik.fix.messages.QuoteStatusReport;
import se.fennevik.fix.messages.enumeration.QuoteStatus;

/**
 * Tracks quotes by QuoteKey and keeps two lookup tables, from quote ID and from message ID, so
 * that incoming messages naming a quote by either ID resolve to the same stored wrap. Every update
 * method first resolves the key with findQuoteKey, then re-keys, removes or creates the wrap and
 * returns it. All public methods synchronize on this instance, so the three maps change together.
 * load, clear and clean rebuild the lookup tables from the stored wraps afterwards.
 */
class QuoteModel {

	// maps quote ids to quote keys
	private Map<String, QuoteKey> keysByQuoteId = new HashMap<String, QuoteKey>();

	// maps message ids to quote keys
	private Map<String, QuoteKey> keysByMsgId = new HashMap<String, QuoteKey>();

	// maps quote keys to quotes
	private Map<QuoteKey, PrivateQuoteWrap> quotesByKey = new HashMap<QuoteKey, PrivateQuoteWrap>();

	public synchronized PrivateQuoteWrap getQuoteByKey(QuoteKey key) {
		return quotesByKey.get(key);
	}

	public synchronized List<PrivateQuoteWrap> getQuotes() {
		return new ArrayList<PrivateQuoteWrap>(quotesByKey.values());
	}

	public synchronized PrivateQuoteWrap getQuote(QuoteStatusReport msg) {
		QuoteKey key = findQuoteKey(msg);
		return (key != null ? getQuoteByKey(key) : null);
	}

	public synchronized PrivateQuoteWrap getQuote(Quote msg) {
		QuoteKey key = findQuoteKey(msg);
		return (key != null ? getQuoteByKey(key) : null);
	}

	public synchronized PrivateQuoteWrap getQuote(se.fennevik.fix.messages.QuoteRequest msg) {
		QuoteKey key = findQuoteKey(msg);
		return (key != null ? getQuoteByKey(key) : null);
	}

	public synchronized Set<QuoteKey> getQuoteIDs() {
		return new HashSet<QuoteKey>(quotesByKey.keySet());
	}
	
	public synchronized PrivateQuoteWrap update(QuoteStatusReport msg, UpdateOp op, WrapUtil.WrapUpdater<PrivateQuoteWrap, QuoteStatusReport> updater, String channel) {
		PrivateQuoteWrap wrap = null;
		QuoteKey key = findQuoteKey(msg);
		if (key != null) {
			wrap = quotesByKey.get(key);
		}
		if (wrap != null) {
			// If the report has no original message ID, the wrap's current one is used, so the old
			// message ID mapping is still dropped on re-keying or removal.
			String origQuoteMsgID = msg.getOrigQuoteMsgID();
			if (origQuoteMsgID == null)
				origQuoteMsgID = wrap.getMsgId();
			if (op == UpdateOp.ADD || op == UpdateOp.MODIFY) {
				updateQuoteKey(key, msg.getQuoteID(), msg.getQuoteMsgID(), origQuoteMsgID);
				updater.update(wrap, msg);
			} else if (op == UpdateOp.DELETE) {
				removeQuoteKey(key, msg.getQuoteID(), msg.getQuoteMsgID(), origQuoteMsgID);
				// On DELETE the wrap is still updated after it is unindexed, so the caller gets
				// its final state.
				updater.update(wrap, msg);
			}
		} else {
			if (op == UpdateOp.ADD || op == UpdateOp.MODIFY) {
				wrap = updater.create(msg, channel);
				if (wrap != null) {
					addQuoteKey(wrap, msg.getQuoteID(), msg.getQuoteMsgID());
				}
			} else if (op == UpdateOp.DELETE) {
				// An unknown quote deleted by a status report still gets a wrap, which is never
				// indexed, unless the status is CanceledAll.
				if (msg.getQuoteStatus() != QuoteStatus.CanceledAll) {
					wrap = updater.create(msg, channel);
				}
			}
		}
		return wrap;
	}

	public synchronized PrivateQuoteWrap update(Quote msg, UpdateOp op, WrapUtil.WrapUpdater<PrivateQuoteWrap, Quote> updater, String channel) {
		PrivateQuoteWrap wrap = null;
		QuoteKey key = findQuoteKey(msg);
		if (key != null) {
			wrap = quotesByKey.get(key);
		}
		if (wrap != null) {
			if (op == UpdateOp.ADD || op == UpdateOp.MODIFY) {
				updateQuoteKey(key, msg.getQuoteID(), msg.getQuoteMsgID(), msg.getOrigQuoteMsgID());
				updater.update(wrap, msg);
			} else if (op == UpdateOp.DELETE) {
				// A deleted Quote is unindexed but, unlike the status report path, not passed to
				// the updater.
				removeQuoteKey(key, msg.getQuoteID(), msg.getQuoteMsgID(), msg.getOrigQuoteMsgID());
			}
		} else {
			// An unknown quote is only created on ADD; a MODIFY or DELETE for an unknown quote
			// returns null.
			if (op == UpdateOp.ADD) {
				wrap = updater.create(msg, channel);
				if (wrap != null) {
					addQuoteKey(wrap, msg.getQuoteID(), msg.getQuoteMsgID());
				}
			}
		}
		return wrap;
	}

	public synchronized PrivateQuoteWrap update(QuoteCancel msg, WrapUtil.WrapUpdater<PrivateQuoteWrap, QuoteCancel> updater, String channel) {
		PrivateQuoteWrap wrap = null;
		QuoteKey key = findQuoteKey(msg);
		if (key != null) {
			wrap = quotesByKey.get(key);
		}
		if (wrap != null) {
			removeQuoteKey(key, msg.getQuoteID(), msg.getQuoteMsgID(), msg.getOrigQuoteMsgID());
		} else {
			// An unknown cancelled quote gets a wrap that is returned but never stored.
			wrap = updater.create(msg, channel);
		}
		return wrap;
	}
	
	private QuoteKey findQuoteKey(QuoteStatusReport msg) {
		return findQuoteKey(msg.getQuoteID(), msg.getQuoteMsgID(), msg.getOrigQuoteMsgID());
	}
	
	private QuoteKey findQuoteKey(Quote msg) {
		return findQuoteKey(msg.getQuoteID(), msg.getQuoteMsgID(), msg.getOrigQuoteMsgID());
	}

	private QuoteKey findQuoteKey(QuoteCancel msg) {
		return findQuoteKey(msg.getQuoteID(), msg.getQuoteMsgID(), msg.getOrigQuoteMsgID());
	}

	private QuoteKey findQuoteKey(se.fennevik.fix.messages.QuoteRequest msg) {
		return findQuoteKey(msg.getQuoteID(), null, null);
	}

	/**
	 * Tries the quote ID first, then the original message ID, then the new one. For example, a
	 * quote stored under "Q1" and "M1" that arrives with no quote ID, msgId "M2" and origMsgId
	 * "M1" is found via "M1".
	 */
	private QuoteKey findQuoteKey(String quoteId, String msgId, String origMsgId) {
		QuoteKey key = null;
		if (quoteId != null)
			key = keysByQuoteId.get(quoteId);
		if (key == null && origMsgId != null)
			key = keysByMsgId.get(origMsgId);
		if (key == null && msgId != null)
			key = keysByMsgId.get(msgId);
		return key;
	}

	private void addQuoteKey(PrivateQuoteWrap wrap, String quoteId, String msgId) {
		QuoteKey key = wrap.getQuoteKey();
		if (quoteId != null)
			keysByQuoteId.put(quoteId, key);
		if (msgId != null)
			keysByMsgId.put(msgId, key);
		quotesByKey.put(key, wrap);
	}

	/**
	 * Moves the message-ID mapping: in the example above "M1" is removed and "M2" now points to
	 * the key. The wrap stays in quotesByKey.
	 */
	private void updateQuoteKey(QuoteKey key, String quoteId, String msgId, String origMsgId) {
		if (quoteId != null)
			keysByQuoteId.put(quoteId, key);
		if (origMsgId != null)
			keysByMsgId.remove(origMsgId);
		if (msgId != null)
			keysByMsgId.put(msgId, key);
	}

	private void removeQuoteKey(QuoteKey key, String quoteId, String msgId, String origMsgId) {
		if (quoteId != null)
			keysByQuoteId.remove(quoteId);
		if (origMsgId != null)
			keysByMsgId.remove(origMsgId);
		if (msgId != null)
			keysByMsgId.remove(msgId);
		quotesByKey.remove(key);
	}

	/**
	 * Writes the quote count, then a key and wrap pair for each quote; load reads the same layout
	 * back.
	 */
	public synchronized void save(ObjectOutputStream os) throws IOException {
		os.writeInt(quotesByKey.size());
		for (Map.Entry<QuoteKey, PrivateQuoteWrap> entry : quotesByKey.entrySet()) {
			os.writeObject(entry.getKey());
			os.writeObject(entry.getValue());
		}
	}
	
	/**
	 * Entries are added to the existing map without clearing it first.
	 */
	public synchronized void load(ObjectInputStream is) throws IOException, ClassNotFoundException {
		int size = is.readInt();
		for (int i = 0; i < size; i++) {
			QuoteKey key = (QuoteKey) is.readObject();
			PrivateQuoteWrap wrap = (PrivateQuoteWrap) is.readObject();
			quotesByKey.put(key, wrap);
		}
		// The lookup tables are not serialized; they are rebuilt from each wrap's current quote ID
		// and message ID.
		updateSearchTables();
	}

	public synchronized List<PrivateQuoteWrap> clear(String channel) {
		List<PrivateQuoteWrap> removedQuotes = new ArrayList<>(quotesByKey.size());
		// A null channel removes nothing and returns an empty list.
		if (channel != null) {
			Iterator<Map.Entry<QuoteKey, PrivateQuoteWrap>> it = quotesByKey.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<QuoteKey, PrivateQuoteWrap> entry = it.next();
				if (channel.equals(entry.getValue().getSourceChannel())) {
					it.remove();
					removedQuotes.add(entry.getValue());
				}
			}
			updateSearchTables();
		}
		return removedQuotes;
	}
	
	/**
	 * Removes every quote whose source channel is not in validChannels, then rebuilds the lookup
	 * tables.
	 */
	public synchronized void clean(Set<String> validChannels) {
		Iterator<Map.Entry<QuoteKey, PrivateQuoteWrap>> it = quotesByKey.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<QuoteKey, PrivateQuoteWrap> entry = it.next();
			if (!validChannels.contains(entry.getValue().getSourceChannel())) {
				it.remove();
			}
		}
		updateSearchTables();
	}
	
	/**
	 * Only each wrap's current quote ID and message ID are indexed, so original message IDs are no
	 * longer searchable afterwards.
	 */
	private void updateSearchTables() {
		keysByQuoteId.clear();
		keysByMsgId.clear();
		for (Map.Entry<QuoteKey, PrivateQuoteWrap> entry : quotesByKey.entrySet()) {
			PrivateQuoteWrap wrap = entry.getValue();
			if (wrap != null) {
				if (wrap.getQuoteId() != null)
					keysByQuoteId.put(wrap.getQuoteId(), entry.getKey());
				if (wrap.getMsgId() != null)
					keysByMsgId.put(wrap.getMsgId(), entry.getKey());
			}
		}
	}

	public synchronized void removeQuote(PrivateQuoteWrap quote) {
		// Uses the wrap's own IDs, including its original message ID, to remove all of its index
		// entries and the quote itself.
		removeQuoteKey(quote.getQuoteKey(), quote.getQuoteId(), quote.getMsgId(), quote.getOrigMsgId());
	}


	/**
	 * Replaces or adds the message ID of the specified quote.
	 * 
	 * @param msgId the message ID
	 * @param key the QuoteKey
	 */
	public synchronized void updateQuoteMsgId(String msgId, QuoteKey key) {
		// Any earlier message ID stays mapped to the same key, since no original ID is passed for
		// removal.
		updateQuoteKey(key, null, msgId, null);
	}

	/**
	 * Only the lookup entry goes away; the quote stays stored and can still be found by its quote
	 * ID.
	 */
	public synchronized void removeQuoteMsgId(String msgId) {
		keysByMsgId.remove(msgId);
	}
}
