/*
 * Keeps an in-memory model of market segments, instruments and corporate actions, each in a
 * concurrent map keyed by a string, with every entry remembering the channel it came from.
 * Incoming messages reach the package-private update methods, which record the previous parent for
 * a modify and then hand create-or-update to WrapUtil.update with a per-type updater; instrument
 * updates then refresh trading-rule defaults from the owning segment. Public queries scan the maps
 * under the instance lock and return new lists or sets. save and load must handle the three maps
 * and the segment source in the same order. clear and clean drop entries by channel, and a static
 * white list shared by all models decides which new instruments are created.
 */
package se.fennevik.cf.fms.service;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.fix.messages.CorpAction;
import se.fennevik.fix.messages.FullTradingSessionStatus;
import se.fennevik.fix.messages.Market;
import se.fennevik.fix.messages.MarketSegment;
import se.fennevik.fix.messages.Security;
import se.fennevik.fix.messages.SecurityStatus;
import se.fennevik.fix.messages.TradingSessionStatus;
import se.fennevik.marketmodel.MktSegmKey;
import se.fennevik.marketmodel.SecurityIdSource;

/**
 * The protected helpers take the map as a parameter, so a subclass can apply them to maps of its
 * own.
 */
public abstract class ExchangeModel implements Serializable {

    /**
     * The segment and instrument updaters hold no state and are shared by every model instance; the
     * corporate action updater carries state between set and use, so each model has its own.
     */
    private static SegmentUpdater segmentUpdater = new SegmentUpdater();
    private static InstrumentUpdater instrumentUpdater = new InstrumentUpdater();
    private CorporateActionUpdater caUpdater = new CorporateActionUpdater();

    /**
     * Keyed by toSegmentKey, for example segment "S1" in market "M1" is stored under "S1@M1".
     */
    private Map<String, SegmentWrap> segments = new ConcurrentHashMap<>();
    /**
     * Keyed by the security ID of the Security message.
     */
    private Map<String, InstrumentWrap> instruments = new ConcurrentHashMap<>();
    /**
     * Keyed by the corporate action ID of the CorpAction message.
     */
    private Map<String, CorporateActionWrap> corpActions = new ConcurrentHashMap<>();

    /**
     * Channel that acts as the source for segments; the empty string means none, and it is reset
     * to empty when that channel is cleared or no longer valid.
     */
    private String segmentSource = "";

    /**
     * Static, so every model instance filters with the same list; entries have the form
     * "marketId:segmentId", and an empty list lets every instrument with at least one segment
     * through.
     */
    private static List<String> whiteList = new ArrayList();

    /**
     * Writes segments, instruments, corporate actions and then the segment source; load reads them
     * back in exactly this order.
     */
    void save(ObjectOutputStream os) throws IOException {
        save(segments, os);
        save(instruments, os);
        save(corpActions, os);

        os.writeObject(segmentSource);
    }

    /**
     * Adds into the existing maps without emptying them first, so entries under other keys stay
     * and equal keys are overwritten.
     */
    void load(ObjectInputStream is) throws IOException, ClassNotFoundException {
        load(segments, is);
        load(instruments, is);
        load(corpActions, is);

        segmentSource = (String) is.readObject();
    }

    /**
     * Layout is an int count followed by one key object and one wrap object per entry, which is
     * what load reads.
     */
    protected void save(Map<String, ? extends MarketModelWrap> wraps, ObjectOutputStream os) throws IOException {
        os.writeInt(wraps.size());
        for (String key : wraps.keySet()) {
            os.writeObject(key);
            os.writeObject(wraps.get(key));
        }
    }

    protected <T extends MarketModelWrap> void load(Map<String, T> wraps, ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        int size = is.readInt();
        for (int i = 0; i < size; i++) {
            String key = (String) is.readObject();
            // The cast is unchecked, so a wrap of the wrong class in the stream fails only later,
            // when the value is used as T.
            T val = (T) is.readObject();
            wraps.put(key, val);
        }
    }

    /**
     * Removes every entry of all three maps whose source channel equals the given one.
     */
    synchronized void clear(String channel) {
        clear(segments, channel);
        clear(instruments, channel);
        clear(corpActions, channel);

        if (segmentSource.equals(channel)) {
            segmentSource = "";
        }
    }

    /**
     * Keeps only entries whose source channel is in the set; an empty set removes everything,
     * including the segment source.
     */
    synchronized void clean(final Set<String> validChannels) {
        clean(segments, validChannels);
        clean(instruments, validChannels);
        clean(corpActions, validChannels);

        if (!validChannels.contains(segmentSource)) {
            segmentSource = "";
        }
    }

    // Segments
    public synchronized Set<MktSegmKey> getSegmentIDs(String marketId) {
        // A null parent selects the top-level segments of the market.
        return getSegmentIDs(marketId, null);
    }

    public synchronized Set<MktSegmKey> getSegmentIDs(MktSegmKey segmKey) {
        // Passes the key's own segment ID as the parent, so the result is the direct children of
        // that segment.
        return getSegmentIDs(segmKey.getMarketId(), segmKey.getSegmentId());
    }

    public synchronized Set<MktSegmKey> getSegmentIDs(String marketId, String parentId) {
        Set<MktSegmKey> ids = new HashSet<>();

        for (SegmentWrap segment : segments.values()) {
            if (segment.getMarketId().equals(marketId)) {
                // A null parentId matches only segments without a parent; otherwise the parent
                // must be equal, so parentId "A" finds segments under "A" but never root segments.
                if ((parentId == null && segment.getParentSegmentId() == null)
                        || (parentId != null && parentId.equals(segment.getParentSegmentId()))) {
                    ids.add(new MktSegmKey(segment.getMarketId(), segment.getSegmentId()));
                }
            }
        }

        return ids;
    }

    public synchronized List<SegmentWrap> getSegments() {
        // Returns a copy of the values, so the caller can change the list without touching the
        // map, though the wraps themselves are shared.
        return new ArrayList<SegmentWrap>(segments.values());
    }

    /**
     * Same matching rule as getSegmentIDs, but returns the wraps instead of keys.
     */
    public synchronized List<SegmentWrap> getSegments(String marketId, String parentId) {
        List<SegmentWrap> res = new ArrayList<>();

        for (SegmentWrap segment : segments.values()) {
            if (segment.getMarketId().equals(marketId)) {
                if ((parentId == null && segment.getParentSegmentId() == null) ||
                        (parentId != null && parentId.equals(segment.getParentSegmentId()))) {
                    res.add(segment);
                }
            }
        }

        return res;
    }

    // Return all descendants of a given segment, matched by parent segment id within its market.
    public synchronized List<SegmentWrap> getSegmentChildren(SegmentWrap segment) {
        List<SegmentWrap> res = new ArrayList<>();

        if (segment == null) {
            return res;
        }

        List<String> parentIds = new ArrayList<>();
        List<String> foundIds = new ArrayList<>();

        parentIds.add(segment.getSegmentId());

        List<SegmentWrap> foundTempSegments = new ArrayList<>();

        // Seeds foundIds so the loop runs at least once; it is cleared at the start of each pass.
        foundIds.add(segment.getSegmentId());
        while (foundIds != null && !foundIds.isEmpty()) {
            foundIds.clear();
            for (SegmentWrap sw : segments.values()) {
                for (String segmentId : parentIds) {
                    // The market check is needed because segment IDs can repeat across markets, as
                    // the map key pairs them with the market.
                    if (segmentId.equals(sw.getParentSegmentId()) && segment.getMarketId().equals(sw.getMarketId())) {
                        res.add(sw);
                        foundTempSegments.add(sw);
                        foundIds.add(sw.getSegmentId());
                        // Stops checking further parent IDs once this segment matched, so it is
                        // added only once per pass.
                        break;
                    }
                }
            }

            // The children found in this pass become the parents searched in the next.
            parentIds.clear();
            parentIds.addAll(foundIds);
        }

        return res;
    }

    public synchronized SegmentWrap getSegment(MktSegmKey id) {
        // Builds the key in segmentId@marketId order, the same as updateMarketSegment.
        return segments.get(toSegmentKey(id));
    }

    /**
     * For a modify, the current parent is saved before WrapUtil.update applies the message, so the
     * wrap still knows where it hung before the change.
     */
    synchronized SegmentWrap updateMarketSegment(Market msg, UpdateOp op, String channel) {
        String id = toSegmentKey(msg.getMarketSegmentID(), msg.getMarketID());

        if (op == UpdateOp.MODIFY) {
            SegmentWrap wrap = segments.get(id);
            if (wrap != null) {
                wrap.setPrevParent(wrap.getParentSegmentId());
            }
        }

        return WrapUtil.update(msg, op, segments, id, segmentUpdater, channel);
    }

    /**
     * Unknown segments are ignored and null is returned; the status is not kept for later.
     */
    synchronized SegmentWrap updateTradingSessionStatus(TradingSessionStatus msg) {
        String id = toSegmentKey(msg.getMarketSegmentID(), msg.getMarketID());
        SegmentWrap segment = segments.get(id);

        if (segment != null) {
            segment.updateStatus(msg);
        }

        return segment;
    }

    /**
     * Same as the plain status update, for the full trading session status message.
     */
    synchronized SegmentWrap updateTradingSessionStatus(FullTradingSessionStatus msg) {
        String id = toSegmentKey(msg.getMarketSegmentID(), msg.getMarketID());
        SegmentWrap segment = segments.get(id);

        if (segment != null) {
            segment.updateStatus(msg);
        }

        return segment;
    }

    // Instruments
    public synchronized Set<String> getInstrumentIDs(MktSegmKey segment) {
        Set<String> ids = new HashSet<>();

        String marketId = segment.getMarketId();
        String segmentId = segment.getSegmentId();

        for (InstrumentWrap instrument : instruments.values()) {
            if (instrument.getMarketSegmentId().equals(segmentId)) {
                if (instrument.getMarketId().equals(marketId)) {
                    ids.add(instrument.getId());
                }
            }
        }

        return ids;
    }

    public synchronized InstrumentWrap getInstrument(String id) {
        return instruments.get(id);
    }

    /**
     * Returns null both when no instrument and when more than one instrument carries the ISIN, for
     * example two listings sharing one ISIN; getInstrumentsByISIN returns all of them.
     */
    public synchronized InstrumentWrap getInstrumentByISIN(String isin) {
        List<InstrumentWrap> res = new ArrayList<>();

        for (InstrumentWrap instrument : instruments.values()) {
            // Instruments without an ISIN give null here and are skipped.
            String instrumentIsin = instrument.getAltId(SecurityIdSource.ISIN);
            if (instrumentIsin != null && instrumentIsin.equals(isin)) {
                res.add(instrument);
            }
        }
        if (res.size() != 1) {
            return null;
        }
        return res.get(0);
    }

    public synchronized List<InstrumentWrap> getInstrumentsByISIN(String isin) {
        List<InstrumentWrap> res = new ArrayList<>();

        for (InstrumentWrap instrument : instruments.values()) {
            String instrumentIsin = instrument.getAltId(SecurityIdSource.ISIN);
            if (instrumentIsin != null && instrumentIsin.equals(isin)) {
                res.add(instrument);
            }
        }

        return res;
    }


    public synchronized List<InstrumentWrap> getInstruments() {
        return new ArrayList<InstrumentWrap>(instruments.values());
    }

    /**
     * Case-insensitive prefix match on the instrument ID; empty text matches every instrument.
     */
    public synchronized List<InstrumentWrap> getInstruments(String instrumentIdText) {
        List<InstrumentWrap> list = new ArrayList<InstrumentWrap>();
        for (InstrumentWrap instrument : instruments.values()) {
            if (instrument.getId().toLowerCase().startsWith(instrumentIdText.toLowerCase())) {
                list.add(instrument);
            }
        }
        return list;
    }

    /**
     * Case-insensitive prefix match on the presentation string; instruments whose presentation
     * string is null are skipped.
     */
    public synchronized List<InstrumentWrap> getInstrumentsBySymbolSearched(String instrumentSymbolText) {
        List<InstrumentWrap> list = new ArrayList<InstrumentWrap>();
        for (InstrumentWrap instrument : instruments.values()) {
            String instrumentPresentationString = instrument.toPresentationString();
            if ((instrumentPresentationString != null) && (instrumentPresentationString.toLowerCase().startsWith(instrumentSymbolText.toLowerCase()))) {
                list.add(instrument);
            }
        }
        return list;
    }

    /**
     * Each instrument lands in at most one bucket, tried in order ISIN, instrument ID, symbol; a
     * cancel seen before any instrument returns null and drops the partial result.
     */
    public synchronized InstrumentSearchResult getInstrumentsBySearchCriteria(InstrumentSearchCriteria searchCriteria) {
        String searchText = searchCriteria.getSearchText().toUpperCase();
        boolean searchBySymbol = searchCriteria.getSearchBySymbolStarts() || searchCriteria.getSearchBySymbolContains();

        InstrumentSearchResult result = new InstrumentSearchResult();

        for (InstrumentWrap instrument : instruments.values()) {
            if (searchCriteria.isSearchCancelled()) {
                return null;
            }
            if (searchCriteria.getSearchByISIN()) {
                String instrumentIsin = instrument.getAltId(SecurityIdSource.ISIN);
                // The ISIN is compared exactly with the original search text, not the upper-cased
                // copy used for ID and symbol.
                if ((instrumentIsin != null) && (instrumentIsin.equals(searchCriteria.getSearchText()))) {
                    result.addInstrumentStartingWithText(instrument);
                    continue;
                }
            }

            if (searchCriteria.getSearchByInstrumentId()) {
                if (instrument.getId().toUpperCase().startsWith(searchText)) {
                    result.addInstrumentStartingWithText(instrument);
                    continue;
                }
            }

            if (searchBySymbol) {
                String instrumentPresentationString = instrument.toPresentationString();
                if (instrumentPresentationString != null) {
                    instrumentPresentationString = instrumentPresentationString.toUpperCase();
                    // Index 0 means the symbol starts with the text, above 0 that it contains it
                    // later; with text "AB", "ABC" is a starts match and "XABC" a contains match,
                    // and each is added only if its own flag is set.
                    int idx = instrumentPresentationString.indexOf(searchText);
                    if ((idx == 0) && (searchCriteria.getSearchBySymbolStarts())) {
                        result.addInstrumentStartingWithText(instrument);
                    } else if ((idx > 0) && (searchCriteria.getSearchBySymbolContains())) {
                        result.addInstrumentContainingText(instrument);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Note the parameter order: segment ID first, then market ID.
     */
    public synchronized List<InstrumentWrap> getInstruments(String segmentId, String marketId) {
        List<InstrumentWrap> res = new ArrayList<>();

        for (InstrumentWrap instrument : instruments.values()) {
            if (instrument.getMarketSegmentId().equals(segmentId)) {
                if (instrument.getMarketId().equals(marketId)) {
                    res.add(instrument);
                }
            }
        }

        return res;
    }

    /**
     * IDs not in the model are skipped; the result follows the order of the given collection, and
     * repeated IDs give repeated entries.
     */
    public synchronized List<InstrumentWrap> getInstruments(Collection<String> instrumentIds) {
        List<InstrumentWrap> res = new ArrayList<>();

        for (String instrumentId : instrumentIds) {
            InstrumentWrap instrument = instruments.get(instrumentId);
            if (instrument != null) {
                res.add(instrument);
            }
        }

        return res;
    }

    /**
     * For a modify, the current segment and market are saved before the update so the wrap keeps
     * both its old and new placement.
     */
    synchronized InstrumentWrap updateInstrument(Security msg, UpdateOp op, String channel) {
        String id = msg.getSecurityID();

        if (op == UpdateOp.MODIFY) {
            InstrumentWrap wrap = instruments.get(id);
            if (wrap != null) {
                wrap.setPrevParent(wrap.getMarketSegmentId());
                wrap.setPrevMarket(wrap.getMarketId());
            }
        }

        // The result can be null, so the defaults step below runs only when a wrap came back.
        InstrumentWrap instrumentWrap = WrapUtil.update(msg, op, instruments, id, instrumentUpdater, channel);

        if (instrumentWrap != null) {
            // Looks up the owning segment from the instrument's placement after the update; when
            // that segment is not yet in the model, null is passed as the defaults.
            SegmentWrap segment = segments.get(toSegmentKey(instrumentWrap.getMarketSegmentId(), instrumentWrap.getMarketId()));
            instrumentWrap.updateTradingRuleDefaults(segment == null ? null : segment.getMarketSegment().getTradingRulesWithDefaults());
        }

        return instrumentWrap;
    }

    synchronized InstrumentWrap updateSecurityStatus(SecurityStatus msg) {
        // getInstrument takes the same lock, which Java monitors allow because they are reentrant.
        InstrumentWrap instrument = getInstrument(msg.getSecurityID());
        if (instrument != null) {
            instrument.updateStatus(msg);
        }

        return instrument;
    }

    // Corporate actions
    public synchronized List<CorporateActionWrap> getCorporateActions(String securityId) {
        List<CorporateActionWrap> res = new ArrayList<>();

        for (CorporateActionWrap ca : corpActions.values()) {
            if (ca.getOrderbookId().equals(securityId)) {
                res.add(ca);
            }
        }

        return res;
    }

    public synchronized List<CorporateActionWrap> getCorporateActions(SecurityIdSource idType, String idValue) {
        return getCorporateActions(idType, idValue, instruments);
    }

    /**
     * First collects the IDs of instruments matching the alternative ID filter, then returns
     * corporate actions whose orderbook ID is one of them; with no matching instrument the second
     * scan is skipped.
     */
    protected synchronized List<CorporateActionWrap> getCorporateActions(SecurityIdSource keyFilter, String valueFilter, Map<String, ? extends InstrumentWrap> instrs) {
        Set<String> refs = new HashSet<>();
        for (InstrumentWrap instr : instrs.values()) {
            if (instr.matchAltIDs(keyFilter, valueFilter)) {
                refs.add(instr.getId());
            }
        }

        List<CorporateActionWrap> res = new ArrayList<>();

        if (refs.size() > 0) {
            for (CorporateActionWrap ca : corpActions.values()) {
                if (refs.contains(ca.getOrderbookId())) {
                    res.add(ca);
                }
            }
        }

        return res;
    }

    /**
     * The model lock is held across the setter calls and the update, so another thread cannot
     * change the updater's reference or revision in between.
     */
    synchronized CorporateActionWrap updateCorporateAction(CorpAction msg, int revision, String securityRef, UpdateOp op, String channel) {
        // The model's updater carries the reference and revision into create and update, so both
        // are set immediately before every WrapUtil.update call.
        caUpdater.setSecurityRef(securityRef);
        caUpdater.setRevision(revision);
        return WrapUtil.update(msg, op, corpActions, msg.getCorpActionID(), caUpdater, channel);
    }

    synchronized void setSegmentSource(String val) {
        segmentSource = val;
    }

    /**
     * An exact comparison, so the empty string matches when no segment source is set.
     */
    synchronized boolean isSegmentSource(String val) {
        return segmentSource.equals(val);
    }

    /**
     * For the model's ConcurrentHashMap fields, removing while iterating the key set is allowed
     * and does not throw ConcurrentModificationException.
     */
    protected void clear(Map<String, ? extends MarketModelWrap> map, String channel) {
        for (String key : map.keySet()) {
            MarketModelWrap wrap = map.get(key);
            if (wrap.getSourceChannel().equals(channel)) {
                map.remove(key);
            }
        }
    }

    /**
     * An empty set of valid channels empties the map.
     */
    protected void clean(Map<String, ? extends MarketModelWrap> map, final Set<String> validChannels) {
        for (String key : map.keySet()) {
            MarketModelWrap wrap = map.get(key);
            if (!validChannels.contains(wrap.getSourceChannel())) {
                map.remove(key);
            }
        }

    }

    private String toSegmentKey(MktSegmKey key) {
        return toSegmentKey(key.getSegmentId(), key.getMarketId());
    }

    private String toSegmentKey(String segmentId, String marketId) {
        // For example "S1" and "M1" give "S1@M1"; this differs from the "M1:S1" form used by the
        // white list.
        return segmentId + '@' + marketId;
    }

    /**
     * Creates a new segment wrap tagged with its channel, or applies the message to an existing
     * one.
     */
    private static class SegmentUpdater implements WrapUtil.WrapUpdater<SegmentWrap, Market> {

        @Override
        public SegmentWrap create(Market msg, String channel) {
            return new SegmentWrap(msg, channel);
        }

        @Override
        public void update(SegmentWrap wrap, Market msg) {
            wrap.update(msg);
        }
    }

    private static class InstrumentUpdater implements WrapUtil.WrapUpdater<InstrumentWrap, Security> {

        @Override
        public InstrumentWrap create(Security m, String channel) {
            // An instrument with no market segments is never created, even with an empty white
            // list, because the loop then never reaches the return.
            List<MarketSegment> segments = m.getMarketSegments();
            // Accept the instrument if any of its segments is white-listed, or if no white list is set
            for (MarketSegment segment : segments) {
                // Builds the white-list form, for example market "M1" and segment "S1" give
                // "M1:S1".
                String marketSegment = segment.getMarketID() + ":" + segment.getMarketSegmentID();
                if (whiteList.contains(marketSegment) ||
                        whiteList.isEmpty() || whiteList == null) {
                    return new InstrumentWrap(m, channel);
                }

            }
            return null;
        }

        @Override
        public void update(InstrumentWrap wrap, Security msg) {
            // Updates do not consult the white list, so an instrument already in the model keeps
            // being updated.
            wrap.update(msg);
        }
    }

    /**
     * The fields hold whatever was set last; create tags a new wrap with both, while update passes
     * only the revision.
     */
    private static class CorporateActionUpdater implements WrapUtil.WrapUpdater<CorporateActionWrap, CorpAction> {

        private String ref;
        private int rev;

        public void setSecurityRef(String securityRef) {
            ref = securityRef;
        }

        public void setRevision(int revision) {
            rev = revision;
        }

        @Override
        public CorporateActionWrap create(CorpAction m, String channel) {
            return new CorporateActionWrap(m, ref, rev, channel);
        }

        @Override
        public void update(CorporateActionWrap wrap, CorpAction msg) {
            wrap.update(msg, rev);
        }
    }

    // DEBUG
    public String dbgToString() {
        StringBuilder buf = new StringBuilder();
        dbgAddWraps(buf);
        return buf.toString();
    }

    protected void dbgAddWraps(StringBuilder buf) {
        dbgAppend(buf, "segments", segments);
        dbgAppend(buf, "instruments", instruments);
        dbgAppend(buf, "corporate actions", corpActions);
    }

    protected void dbgAppend(StringBuilder buf, String name, Map<String, ? extends MarketModelWrap> map) {
        dbgAppend(buf, name, map.keySet());
    }

    protected void dbgAppend(StringBuilder buf, String name, Set<?> set) {
        // For example, two segments give "2 segments [S1@M1, S2@M1]".
        buf.append(set.size()).append(" ").append(name).append(" ").append(set).append("\n");
    }

    /**
     * Replaces the contents of the static list, which changes filtering for every model instance;
     * the entries are copied, so later changes to the argument have no effect.
     */
    public void setWhiteList(List<String> list) {
        whiteList.clear();
        whiteList.addAll(list);
    }

    /**
     * Returns the shared list itself, so changes made by the caller affect every model.
     */
    public List<String> getWhiteList() {
        return whiteList;
    }
}
