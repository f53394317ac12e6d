/*
 * Receives public-channel segment and instrument updates. Both carry the previous parent segment
 * id, and segment updates also carry a list index.
 */
package se.fennevik.cf.scs;

import java.util.EventListener;

import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.cf.fms.service.InstrumentWrap;
import se.fennevik.cf.fms.service.SegmentWrap;

public interface PublicChannelListener extends EventListener {

    public void segmentReceived(PublicChannel source, UpdateOp operation, SegmentWrap segment, EventType eventType, int listIndex, String prevParentSegmentID);
	
    public void instrumentReceived(PublicChannel source, UpdateOp operation, InstrumentWrap instr, EventType eventType, String prevParentSegmentID);
    
    public void modelCleared(PublicChannel source);

}
