/*
 * Routes order, trade, trade report, quote, instrument and segment events from one private and one
 * public channel to listeners registered for a single object id. The constructor subscribes the
 * one instance to both channels; each callback then looks up the array of weak listener references
 * stored under the event's WrapType and id and calls each live listener. An event that marks the
 * last snapshot is instead sent to every listener of that type, whatever its id. Instrument and
 * segment events are also sent to UnicastSegmentListeners registered under the parent segment's
 * MktSegmKey. Arrays are rebuilt on add and remove, and entries whose references are all cleared
 * are dropped.
 */
package se.fennevik.cf.scs.impl;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.EventListener;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.cf.fms.service.InstrumentWrap;
import se.fennevik.cf.fms.service.MarketModelWrap;
import se.fennevik.cf.fms.service.PrivateOrderWrap;
import se.fennevik.cf.fms.service.PrivateQuoteWrap;
import se.fennevik.cf.fms.service.PrivateTradeWrap;
import se.fennevik.cf.fms.service.SegmentWrap;
import se.fennevik.cf.scs.Channel;
import se.fennevik.cf.scs.EventType;
import se.fennevik.cf.scs.EventUnicaster;
import se.fennevik.cf.scs.NGMConnectionService;
import se.fennevik.cf.scs.PrivateChannel;
import se.fennevik.cf.scs.PrivateChannelListener;
import se.fennevik.cf.scs.PublicChannel;
import se.fennevik.cf.scs.PublicChannelListener;
import se.fennevik.cf.scs.UnicastSegmentListener;
import se.fennevik.cf.scs.WrapType;
import se.fennevik.marketmodel.MktSegmKey;

/**
 * 1. Only one instance.
 * 2. Not thread safe.
 * 3. Listeners are held by weak references; entries whose listeners are no longer
 * referenced are removed.
 *
 */
 public class EventUnicasterImpl
    implements EventUnicaster, PrivateChannelListener, PublicChannelListener {
  /**
   * Handed to Util.handleNotificationException whenever a listener throws; the try around each
   * call lets the loop go on to the next listener.
   */
  private static final Logger log =
    LoggerFactory.getLogger(EventUnicasterImpl.class.getName());


  /**
   * Created on the first getInstance call; later calls return it and never read their service
   * argument.
   */
  private static EventUnicaster instance;
  /**
   * Maps WrapType, then object id (order id, trade id, trade report id, quote key, instrument id
   * or MktSegmKey), to an array of weak listener references. Every method calls get(wrapType)
   * without a null check, which holds only for the six types the constructor puts here.
   */
  private final Map<WrapType, Map<Object, WeakReference<EventListener>[]>>
      typeHashMap =
          new ConcurrentHashMap<WrapType, Map<Object, WeakReference<EventListener>[]>>(
              5, 0.75f, 4);
  /**
   * Read and incremented only in the private constructor, which only getInstance calls, so the
   * name ends in 0.
   */
  private static int instanceNo = 0;
  private final String name;


  /**
   * Synchronized so that concurrent first calls build a single instance. The channels are taken
   * from the service only on that first call.
   */
  public static synchronized EventUnicaster getInstance(NGMConnectionService service) {
    if (instance == null) {
      instance = new EventUnicasterImpl(service.getPrivateChannel(),
        service.getPublicChannel());
    }
    return instance;
  }


  /**
   * The six inner maps are filled before this object registers with the channels, so an event
   * delivered after registration finds a map for each of these types.
   */
  private EventUnicasterImpl(PrivateChannel privChannel, PublicChannel pubChannel) {
    typeHashMap.put(WrapType.ORDER, new ConcurrentHashMap<Object, WeakReference<EventListener>[]>(
        5, 0.75f, 4));
    typeHashMap.put(WrapType.TRADE, new ConcurrentHashMap<Object, WeakReference<EventListener>[]>(
        5, 0.75f, 4));
    typeHashMap.put(WrapType.TRADE_REPORT, new ConcurrentHashMap<Object, WeakReference<EventListener>[]>(
        5, 0.75f, 4));
    typeHashMap.put(WrapType.INSTRUMENT, new ConcurrentHashMap<Object, WeakReference<EventListener>[]>(
        5, 0.75f, 4));
    typeHashMap.put(WrapType.SEGMENT, new ConcurrentHashMap<Object, WeakReference<EventListener>[]>(
        5, 0.75f, 4));
    typeHashMap.put(WrapType.QUOTE, new ConcurrentHashMap<Object, WeakReference<EventListener>[]>(
        5, 0.75f, 4));

    name = "EventUnicaster " + (instanceNo++);

    // From here on, every event reaches listeners only through the channel callbacks below.
    pubChannel.addPublicChannelListener(this);
    privChannel.addPrivateChannelListener(this);
  }


  @Override
  public String toString(){
    return name;
  }

  @Override
  public void addPrivateListener(MarketModelWrap obj, PrivateChannelListener listener) {
    // An unsupported wrap makes getPrivateWrapObjectId throw IllegalArgumentException before
    // anything is stored.
    WrapType wrapType = WrapType.typeForClass(obj);
    Object id = getPrivateWrapObjectId(wrapType, obj);
    addListener(wrapType, id, listener);
  }

  @Override
  public void removePrivateListener(MarketModelWrap obj, PrivateChannelListener listener) {
    // Must derive the same type and id as addPrivateListener, or the entry holding the listener is
    // not found.
    WrapType wrapType = WrapType.typeForClass(obj);
    Object id = getPrivateWrapObjectId(wrapType, obj);
    removeListener(wrapType, id, listener);
  }

  /**
   * One PrivateTradeWrap serves both TRADE and TRADE_REPORT, so wrapType picks which id is used.
   * If obj matches none of the three classes, null is returned.
   */
  private Object getPrivateWrapObjectId(WrapType wrapType, MarketModelWrap obj)
      throws IllegalArgumentException {
    if ( !isSupportedPrivateWrapType(wrapType) ) {
      throw new IllegalArgumentException("obj must be either PrivateOrderWrap or PrivateTradeWrap or PrivateQuoteWrap");
    }

    Object id = null;
    if ( obj instanceof PrivateOrderWrap ) {
      id = ((PrivateOrderWrap)obj).getOrderId();
    }
    else if ( obj instanceof PrivateTradeWrap ) {
      if ( wrapType == WrapType.TRADE ) {
        id = ((PrivateTradeWrap)obj).getTradeId();
      }
      else {
        id = ((PrivateTradeWrap)obj).getTradeReportId();
      }
    }
    else if ( obj instanceof PrivateQuoteWrap){
      id = ((PrivateQuoteWrap)obj).getQuoteKey();
    }
    return id;
  }

  /**
   * INSTRUMENT and SEGMENT are left out; those go through addPublicListener.
   */
  private boolean isSupportedPrivateWrapType(WrapType wrapType) {
    return (   wrapType == WrapType.TRADE
            || wrapType == WrapType.ORDER
            || wrapType == WrapType.TRADE_REPORT
            || wrapType == WrapType.QUOTE
            );
  }

  @Override
  public void addPublicListener(MarketModelWrap obj, PublicChannelListener listener) {
    // Keys must equal the ones the callbacks build: the instrument id for instrumentReceived, and
    // a MktSegmKey of market and segment for segmentReceived.
    WrapType wrapType = WrapType.typeForClass(obj);
    if ( !(wrapType == WrapType.INSTRUMENT || wrapType == WrapType.SEGMENT) ) {
      throw new IllegalArgumentException("obj must be either PrivateSegmentWrap or PrivateInstrumentWrap");
    }

    Object id = null;
    if ( obj instanceof InstrumentWrap ) {
      id = ((InstrumentWrap)obj).getId();
    }
    else if ( obj instanceof SegmentWrap ) {
      SegmentWrap sw = (SegmentWrap)obj;
      // Market and segment id together form the key. Segment ids alone would not match the
      // MktSegmKey that segmentReceived looks up.
      id = new MktSegmKey(sw.getMarketId(), sw.getSegmentId());
    }
    else {
      throw new IllegalArgumentException("MarketModelWrap of class " + obj.getClass() + " not supported");
    }
    addListener(wrapType, id, listener);
  }


  @Override
  public void addSegmentListener(UnicastSegmentListener listener) {
    // The same id object goes into both the SEGMENT and INSTRUMENT maps. Segment and instrument
    // forwarding reach this listener only if that id equals the MktSegmKey those methods build.
    // Snapshot and model-clear broadcasts reach it whatever the key.
    addListener(WrapType.SEGMENT, listener.getSegmentID(), listener);
    addListener(WrapType.INSTRUMENT, listener.getSegmentID(), listener);
  }

  @Override
  public void removeSegmentListener(UnicastSegmentListener listener) {
    // Mirrors addSegmentListener, so it must pass the same id to both maps.
    removeListener(WrapType.SEGMENT, listener.getSegmentID(), listener);
    removeListener(WrapType.INSTRUMENT, listener.getSegmentID(), listener);
  }


  /**
   * Copy-on-write: the stored array is never grown in place. A new array holds the still-live
   * references plus the new one and replaces the entry. For example, [A, cleared, B] gives length
   * 3 and becomes [A, B, new]. Adding the same listener twice stores two references, so it is
   * notified twice.
   */
  private void addListener(WrapType wrapType, Object objectID, EventListener listener) {
    if ( objectID == null ) {
      // A null id reaches here when getPrivateWrapObjectId sees an unmatched class or a wrap whose
      // id getter returns null.
      throw new NullPointerException("objectID must not be null");
    }

    WeakReference<EventListener>[] prevListeners =
      typeHashMap.get(wrapType).get(objectID);
    // Starts at 1 to leave room for the new listener.
    int length = 1;

    if ( prevListeners != null ) {
      for ( WeakReference<EventListener> l : prevListeners ) {
        if ( l.get() != null ) {
          length++;
        }
      }
    }

    // Java cannot create a generic array, so a raw WeakReference array is made and the unchecked
    // warning is suppressed.
    @SuppressWarnings("unchecked")
    WeakReference<EventListener>[] newListeners =
      new WeakReference[length];

    int i = 0;
    if ( prevListeners != null ) {
      for ( WeakReference<EventListener> l : prevListeners ) {
        if ( l.get() != null ) {
          newListeners[i++] = l;
        }
      }
    }

    //last is the new
    newListeners[i] = new WeakReference<EventListener>(listener);

    //put list to map, cut after the new one in case a reference was cleared since counting.
    typeHashMap.get(wrapType).put(objectID, Arrays.copyOf(newListeners, i + 1));
  }

  /**
   * Matches by identity and clears every reference to the listener, duplicates included. For
   * example, [A, B, A] with A removed gives counter 1 and becomes [B]. Clearing changes the shared
   * WeakReference itself, so a dispatch loop already walking the old array sees null for it and
   * counts it for cleanup.
   */
  public void removeListener(WrapType wrapType, Object objectID, EventListener listener) {
    WeakReference<EventListener>[] listeners =
      typeHashMap.get(wrapType).get(objectID);

    // Nothing is registered for this id, so there is nothing to do. A listener that is not in an
    // existing entry still makes the array be rebuilt from its live references.
    if ( listeners == null ) {
      return;
    }

    //count number.
    int counter = 0;
    for ( WeakReference<EventListener> wr : listeners ) {
      EventListener el = wr.get();
      if ( el == listener ) {
        wr.clear();
      }
      else if ( el != null ){
        counter++;
      }
    }

    if ( counter > 0 ) {
      //create new list.
      WeakReference<EventListener>[] newList = null;
      // Raw array for the same reason as in addListener.
      newList = new WeakReference[counter];

      int i = 0;
      for ( WeakReference<EventListener> wr : listeners ) {
        EventListener l = wr.get();
        if ( l != null ) {
          newList[i++] = wr;
        }
      }
      //set list for given segment or instrument id, cut in case a reference was cleared since counting.
      typeHashMap.get(wrapType).put(objectID, Arrays.copyOf(newList, i));
    }
    else {
      // No live listener remains, so the id is dropped instead of storing an empty array.
      typeHashMap.get(wrapType).remove(objectID);
    }
  }


  /**
   * Removes the entry only when the count of cleared references reaches the length of the array
   * now stored. For example, 3 references with 3 cleared are removed, but with 2 cleared they are
   * kept. Partly dead arrays are compacted only by the next addListener or removeListener for that
   * id. The array is read again here, so an entry replaced by a longer array since counting is
   * kept.
   */
  private void cleanList(WrapType wrapType, Object key, int toRemove) {
    if ( toRemove<=0 ) {
      return;
    }
    WeakReference<EventListener>[] list =
      typeHashMap.get(wrapType).get(key);

    if ( list != null && list.length <= toRemove ) {
      typeHashMap.get(wrapType).remove(key);
    }

  }

  @Override
  public void orderReceived(PrivateChannel channel, UpdateOp operation,
      PrivateOrderWrap order, EventType eventType) {

    // A last-snapshot event goes to every ORDER listener under every id. The order argument is not
    // read.
    if ( eventType.isLastSnapshot() ) {
      fireInformAllAboutLast(WrapType.ORDER, channel, operation, eventType);
      return;
    }

    WeakReference<EventListener>[] listeners =
      typeHashMap.get(WrapType.ORDER).get(order.getOrderId());
    if ( listeners == null ) {
      return;
    }

    int cleanList = 0;
    for ( WeakReference<EventListener> el : listeners ) {
      // The cast holds because only addPrivateListener writes into the ORDER map, and it takes a
      // PrivateChannelListener.
      PrivateChannelListener pcl =  (PrivateChannelListener)el.get();
      if ( pcl != null ) {
        try {
          pcl.orderReceived(channel, operation, order, eventType);
        }
        catch ( Exception e ) {
          Util.handleNotificationException(log, e, order ,"orderReceived",
            operation, eventType ,pcl);
        }
      }
      else {
        cleanList++;
      }
    }

    // cleanList also returns at once for zero, so the trade callbacks that call it without this
    // check behave the same.
    if ( cleanList > 0 ) {
      cleanList(WrapType.ORDER, order.getOrderId(), cleanList);
    }
  }


  @Override
  public void tradeReceived(PrivateChannel channel, UpdateOp operation, PrivateTradeWrap trade, EventType type) {
    // Same flow as orderReceived, keyed by trade id.
    if ( type.isLastSnapshot() ) {
      fireInformAllAboutLast(WrapType.TRADE, channel, operation, type);
      return;
    }

    WeakReference<EventListener>[] listeners =
      typeHashMap.get(WrapType.TRADE).get(trade.getTradeId());
    if ( listeners == null ) {
      return;
    }

    int cleanList = 0;
    for ( WeakReference<EventListener> el : listeners ) {
      PrivateChannelListener pcl =  (PrivateChannelListener)el.get();
      if ( pcl != null ) {
        try {
          pcl.tradeReceived(channel, operation, trade, type);
        }
        catch ( Exception e ) {
          Util.handleNotificationException(log, e, trade ,"tradeReceived",
            operation, type ,pcl);
        }
      }
      else {
        cleanList++;
      }
    }

    //clean up
    cleanList(WrapType.TRADE, trade.getTradeId(), cleanList);
  }


  @Override
  public void tradeReportReceived(PrivateChannel channel, UpdateOp operation, PrivateTradeWrap trade, EventType type) {
    // Same flow, but keyed by trade report id on the same PrivateTradeWrap class, matching
    // getPrivateWrapObjectId for TRADE_REPORT.
    if ( type.isLastSnapshot() ) {
      fireInformAllAboutLast(WrapType.TRADE_REPORT, channel, operation, type);
      return;
    }

    WeakReference<EventListener>[] listeners =
      typeHashMap.get(WrapType.TRADE_REPORT).get(trade.getTradeReportId());
    if ( listeners == null ) {
      return;
    }

    int cleanList = 0;
    for ( WeakReference<EventListener> el : listeners ) {
      PrivateChannelListener pcl =  (PrivateChannelListener)el.get();
      if ( pcl != null ) {
        try {
          pcl.tradeReportReceived(channel, operation, trade, type);
        }
        catch ( Exception e ) {
          Util.handleNotificationException(log, e, trade ,"tradeReportReceived",
            operation, type ,pcl);
        }
      }
      else {
        cleanList++;
      }
    }

    //clean up
    cleanList(WrapType.TRADE_REPORT, trade.getTradeReportId(), cleanList);

  }


  @Override
  public void instrumentReceived(PublicChannel channel, UpdateOp operation,
      InstrumentWrap inst, EventType type, String prevParentSegmentID) {
    // The snapshot check comes first because the broadcast carries no instrument. Any other event
    // with a null instrument throws IllegalArgumentException.
    if ( type.isLastSnapshot() ) {
      fireInformAllAboutLast(WrapType.INSTRUMENT, channel, operation, type);
      return;
    }
    if ( inst == null ) {
      throw new IllegalArgumentException("EventUnicasterImpl:instrumentReceived called "
          + "with instrument null, event type was" + type);
    }

    // First stage: listeners registered on this instrument's own id.
    String id = inst.getId();
    WeakReference<EventListener>[] listeners =
      typeHashMap.get(WrapType.INSTRUMENT).get(id);

    if ( listeners != null ) {
      int cleanList = 0;
      for ( WeakReference<EventListener> el : listeners ) {
        PublicChannelListener pcl = (PublicChannelListener)el.get();
        if ( pcl != null ) {
          try {
            pcl.instrumentReceived(channel, operation, inst, type, prevParentSegmentID);
          }
          catch ( Exception e ) {
            Util.handleNotificationException(log, e, inst  ,"instrumentReceived",
              operation, type ,pcl);
          }
        }
        else {
          cleanList++;
        }
      }

      //clean up
      cleanList(WrapType.INSTRUMENT, id, cleanList);
    }


    //propagate to correct segment listener.
    String parentSegment;
    String parentMarketID;

    // On DELETE, the parent key is built from the previous market (the current one when none is
    // kept, as for a plain removal) and previous parent segment. That way the listeners registered
    // under the old parent are told of the removal.
    if ( operation == UpdateOp.DELETE ) {
      parentSegment = prevParentSegmentID;
      parentMarketID = inst.getPrevMarket() != null ? inst.getPrevMarket() : inst.getMarketId();
    }
    else {
      // For ADD and MODIFY, the instrument's current market and segment form the key, e.g. market
      // M and segment S give MktSegmKey(M, S).
      parentSegment = inst.getMarketSegmentId();
      parentMarketID = inst.getMarketId();
    }
    MktSegmKey parentKey = new MktSegmKey(parentMarketID,
        parentSegment);

    // Second stage: UnicastSegmentListeners on the parent segment learn of the child instrument.
    // Other listeners in the SEGMENT map, such as those from addPublicListener, are skipped here.
    listeners = typeHashMap.get(WrapType.SEGMENT).get(parentKey);

    if ( listeners == null ) {
      return;
    }

    int cleanList = 0;

    for ( WeakReference<EventListener> el : listeners ) {
      EventListener listener = el.get();
      try {
        if ( listener == null ) {
          cleanList++;
        }
        else if ( listener instanceof UnicastSegmentListener ) {
          UnicastSegmentListener usl = (UnicastSegmentListener)listener;
          // Each operation maps to its own segment-listener callback.
          switch ( operation ) {
            case ADD:
              usl.instrumentAdded(inst, type);
              break;
            case DELETE:
              usl.instrumentRemoved(inst, type);
              break;
            case MODIFY:
              usl.instrumentModified(inst, type);
              break;
          }
        }
      }
      catch ( Exception e ) {
        Util.handleNotificationException(log, e, inst  ,"instrumentReceived",
          operation, type ,listener);
      }
    }

    // Drops the parent entry if every reference in it was found cleared.
    cleanList(WrapType.SEGMENT, parentKey, cleanList);

  }



  @Override
  public void segmentReceived(PublicChannel channel, UpdateOp operation, SegmentWrap segment, EventType type,
      int msgSequence, String prevParentID  ) {

    // Two stages like instrumentReceived: first listeners on this segment's own key, then
    // UnicastSegmentListeners on its parent.
    if ( type.isLastSnapshot() ) {
      fireInformAllAboutLast(WrapType.SEGMENT, channel, operation, type);
      return;
    }

    MktSegmKey key = new MktSegmKey(segment.getMarketId(), segment.getSegmentId());
    WeakReference<EventListener>[] listeners =
      typeHashMap.get(WrapType.SEGMENT).get(key);

    if ( listeners != null ) {
      int cleanList = 0;

      // A SEGMENT entry may hold a PublicChannelListener from addPublicListener, which gets the
      // full segmentReceived, or a UnicastSegmentListener from addSegmentListener, which gets
      // identityEvent about its own segment. A listener that implements both gets only
      // segmentReceived, since that branch is tested first.
      for ( WeakReference<EventListener> el : listeners ) {
        EventListener l = el.get();
        if ( l == null ) {
          cleanList++;
        }
        else if ( l instanceof PublicChannelListener ) {
          try {
            ((PublicChannelListener)l).segmentReceived(channel, operation, segment,
                type, msgSequence, prevParentID);
          }
          catch ( Exception e ) {
            Util.handleNotificationException(log, e, segment  ,"segmentReceived",
                operation, type ,l);
          }
        }
        else if ( l instanceof UnicastSegmentListener ) {
          try {
            ((UnicastSegmentListener)l).identityEvent(operation, segment, type);
          }
          catch ( Exception e ) {
            Util.handleNotificationException(log, e, segment  ,"identityEvent",
                operation, type ,l);
          }
        }
      }
      cleanList(WrapType.SEGMENT, key, cleanList);
    }


    //propagate to correct segment listener.
    MktSegmKey parentKey;

    // On DELETE the parent comes from prevParentID. The market id is always the segment's current
    // one, with no fallback to a previous market.
    if ( operation == UpdateOp.DELETE ) {
      parentKey = new MktSegmKey(segment.getMarketId(), prevParentID);
    }
    else {
      parentKey = new MktSegmKey(segment.getMarketId(), segment.getParentSegmentId());
    }

    listeners =
      typeHashMap.get(WrapType.SEGMENT).get(parentKey);

    if ( listeners == null ) {
      // No parent entry means no segment listener needs the child change.
      log.trace("No listener registered for segment {}", parentKey);
      return;
    }

    int cleanList = 0;

    // Same per-operation mapping as for instruments, using the segment callbacks.
    for ( WeakReference<EventListener> el : listeners ) {
      EventListener listener = el.get();
      try {
        if ( listener == null ) {
          cleanList++;
        }
        else if ( listener instanceof UnicastSegmentListener ) {
          UnicastSegmentListener usl = (UnicastSegmentListener)listener;
          switch ( operation ) {
            case ADD:
              usl.segmentAdded(segment, type);
              break;
            case DELETE:
              usl.segmentRemoved(segment, type);
              break;
            case MODIFY:
              usl.segmentModified(segment, type);
              break;
          }
        }
      }
      catch ( Exception e ) {
        Util.handleNotificationException(log, e, segment ,
          "segmentXXX", operation, type ,listener);
      }
    }

    cleanList(WrapType.SEGMENT, parentKey, cleanList);
  }


  /**
   * Only TRADE, ORDER, TRADE_REPORT and QUOTE listeners are told of a private model clear.
   */
  @Override
  public void modelCleared(PrivateChannel channel) {
    // A listener registered under several ids or several of these types is called once for each
    // registration.
    modelClearedPrivHelp(channel, WrapType.TRADE);
    modelClearedPrivHelp(channel,WrapType.ORDER);
    modelClearedPrivHelp(channel, WrapType.TRADE_REPORT);
    modelClearedPrivHelp(channel, WrapType.QUOTE);
  }

  @Override
  public void modelCleared(PublicChannel channel) {
    // A UnicastSegmentListener added through addSegmentListener sits in both maps, so it gets
    // modelCleared twice for each public clear.
    modelClearedPubHelp(channel, WrapType.INSTRUMENT);
    modelClearedPubHelp(channel, WrapType.SEGMENT);
  }

  /**
   * Walks every id of one type. The keySet of a ConcurrentHashMap is weakly consistent, so
   * removing entries through cleanList during the loop throws no ConcurrentModificationException.
   */
  private void modelClearedPrivHelp(PrivateChannel channel, WrapType wrapType ) {
    Map<Object, WeakReference<EventListener>[]> map = typeHashMap.get(wrapType);

    for ( Object key : map.keySet() ) {
      WeakReference<EventListener>[] val = map.get(key);
      int cleanList = 0;

      for ( WeakReference<EventListener> wr : val ) {
        EventListener el = wr.get();
        if ( el != null ) {
          try {
            // The two checks are independent, so a listener implementing both interfaces gets both
            // calls.
            if ( el  instanceof PrivateChannelListener  ) {
              ((PrivateChannelListener)el ).modelCleared(channel);
            }
            if ( el instanceof UnicastSegmentListener ) {
              ((UnicastSegmentListener) el).modelCleared(channel);
            }
          }
          catch ( Exception e ) {
            Util.handleNotificationException(log, e, "modelCleared", el);
          }
        }
        else {
          cleanList++;
        }
      }
      cleanList(wrapType, key, cleanList);
    }
  }

  /**
   * Same walk as modelClearedPrivHelp, with the public-channel modelCleared.
   */
  private void modelClearedPubHelp(PublicChannel channel, WrapType wrapType) {
    Map<Object, WeakReference<EventListener>[]> map = typeHashMap.get(wrapType);

    for ( Object key : map.keySet() ) {
      WeakReference<EventListener>[] val = map.get(key);
      int cleanList = 0;

      for ( WeakReference<EventListener> wr : val ) {
        EventListener el = wr.get();
        if ( el != null ) {
          try {
            if ( el  instanceof PublicChannelListener  ) {
              ((PublicChannelListener)el ).modelCleared(channel);
            }
            if ( el instanceof UnicastSegmentListener ) {
              ((UnicastSegmentListener) el).modelCleared(channel);
            }
          }
          catch ( Exception e ) {
            Util.handleNotificationException(log, e, "modelCleared", el);
          }
        }
        else {
          cleanList++;
        }
      }
      cleanList(wrapType, key, cleanList);
    }
  }


  /**
   * Broadcast for a last-snapshot event: every live listener of this type under every id is called
   * once per registration, then each entry is checked for full cleanup.
   */
  private void fireInformAllAboutLast(WrapType wrapType, Channel channel,
      UpdateOp operation, EventType type) {

    Map<Object, WeakReference<EventListener>[]> map = typeHashMap.get(wrapType);
    if ( log.isDebugEnabled() ) {
      // map.size() counts registered ids, not listeners.
      log.debug("Listeners for type {} are {}", new Object[]{wrapType, map.size()});
    }
    for ( Object key : map.keySet() ) {
      WeakReference<EventListener>[] val = map.get(key);
      int cleanList = 0;

      for ( WeakReference<EventListener> wr : val ) {
        EventListener el = wr.get();
        if ( el != null ) {
          try {
            fireInformAllAboutLastHelp(el, wrapType, channel, operation, type);
          }
          catch ( Exception e ) {
            Util.handleNotificationException(log, e, "fireInformAllAboutLast", el);
          }
        }
        else {
          cleanList++;
        }
      }
      cleanList(wrapType, key, cleanList);
    }
  }


  /**
   * The callbacks receive null in place of the object, so listeners must accept null when the
   * event type is the last snapshot. A UnicastSegmentListener hears it through instrumentAdded or
   * segmentAdded, and segmentReceived gets a sequence of -1. The channel cast relies on callers
   * passing the channel of the matching kind.
   */
  private void fireInformAllAboutLastHelp(EventListener el, WrapType wrapType, Channel c,
      UpdateOp operation, EventType type) {
    switch ( wrapType ) {
      case INSTRUMENT:
        if (el instanceof PublicChannelListener ) {
          ((PublicChannelListener)el).instrumentReceived(
              (PublicChannel)c, operation, null, type, null);
        }
        if (el instanceof UnicastSegmentListener ) {
          UnicastSegmentListener usl = (UnicastSegmentListener)el;
          usl.instrumentAdded(null, type);
        }
        break;
      case SEGMENT:
        if (el instanceof PublicChannelListener ) {
          ((PublicChannelListener)el).segmentReceived(
              (PublicChannel)c, operation, null, type, -1, null);
        }
        if (el instanceof UnicastSegmentListener ) {
          ((UnicastSegmentListener)el).segmentAdded(null, type);
        }
        break;
      case ORDER:
        if (el instanceof PrivateChannelListener ) {
          ((PrivateChannelListener)el).orderReceived(
              (PrivateChannel)c, operation, null, type);
        }
        break;
      case TRADE:
        if (el instanceof PrivateChannelListener ) {
          ((PrivateChannelListener)el).tradeReceived(
              (PrivateChannel)c, operation, null, type);
        }
        break;
      case TRADE_REPORT:
        if (el instanceof PrivateChannelListener ) {
          ((PrivateChannelListener)el).tradeReportReceived(
              (PrivateChannel)c, operation, null, type);
        }
        break;
      case QUOTE:
        if (el instanceof PrivateChannelListener ) {
          ((PrivateChannelListener)el).quoteReceived(
              (PrivateChannel)c, operation, null, type);
        }
        break;
    }
  }



  @Override
  public void quoteReceived(PrivateChannel channel, UpdateOp operation,
      PrivateQuoteWrap quote, EventType eventType) {
    // Same flow as orderReceived, keyed by quote key as in getPrivateWrapObjectId.
    if ( eventType.isLastSnapshot() ) {
      fireInformAllAboutLast(WrapType.QUOTE, channel, operation, eventType);
      return;
    }

    WeakReference<EventListener>[] listeners =
      typeHashMap.get(WrapType.QUOTE).get(quote.getQuoteKey());
    if ( listeners == null ) {
      return;
    }

    int cleanList = 0;
    for ( WeakReference<EventListener> el : listeners ) {
      PrivateChannelListener pcl =  (PrivateChannelListener)el.get();
      if ( pcl != null ) {
        try {
          pcl.quoteReceived(channel, operation, quote, eventType);
        }
        catch ( Exception e ) {
          Util.handleNotificationException(log, e, quote ,"quoteReceived",
            operation, eventType ,pcl);
        }
      }
      else {
        cleanList++;
      }
    }

    if ( cleanList > 0 ) {
      cleanList(WrapType.QUOTE, quote.getQuoteKey(), cleanList);
    }
  }



}
