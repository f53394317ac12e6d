package se.fennevik.cf.scs;

import java.util.EventListener;

import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.cf.fms.service.InstrumentWrap;
import se.fennevik.cf.fms.service.SegmentWrap;
import se.fennevik.marketmodel.MktSegmKey;

/**
 * Receives segment and instrument changes, each tagged with the EventType of the change.
 * getSegmentID names the segment of interest, or null for all segments.
 */
public interface UnicastSegmentListener extends EventListener {
  /**
   * @param segment segment that has been added
   */
  public void segmentAdded(SegmentWrap segment, EventType eventType);

  /**
   * @param segment segment that was removed
   */
  public void segmentRemoved(SegmentWrap segment, EventType eventType);

  /**
   * @param segment segment that was modified
   */
  public void segmentModified(SegmentWrap segment, EventType eventType);

  
  /**
   * @param instrument instrument that was added
   */
  public void instrumentAdded(InstrumentWrap instrument, EventType eventType);

  /**
   * @param instrument instrument that was removed
   */
  public void instrumentRemoved(InstrumentWrap instrument, EventType eventType);

  /**
   * @param instrument instrument that was modified
   */
  public void instrumentModified(InstrumentWrap instrument, EventType eventType);

  /**
   * Carries the update operation alongside the segment, unlike the segment callbacks above.
   */
  public void identityEvent(UpdateOp operation, SegmentWrap segment, EventType eventType);

  /**
   * @return A specific segmentKey will be returned, or null if all segments should
   * be listened to
   */
  public MktSegmKey getSegmentID();

	void modelCleared(Channel channel);
}
