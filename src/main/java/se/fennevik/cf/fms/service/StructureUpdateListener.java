/*
 * Callback interface for structure events, fed per channel by StructureMessageReceiver. Snapshot
 * callbacks carry a last flag for the final part. For segment and corporate-action snapshots, the
 * segment or action can then be null when the final report held no data.
 */
package se.fennevik.cf.fms.service;

import se.fennevik.cf.fms.common.UpdateOp;

public interface StructureUpdateListener {

	public void gotBusinessMessageReject(String reqId, int reason, String text);
	
	public void gotMarketSegmentSnapshotResponse(String reqId, SegmentWrap segment, boolean last);
	
	/**
	 * Called only with a non-null segment; op is the update operation taken from the message's
	 * action.
	 */
	public void gotMarketSegmentUpdateReport(SegmentWrap segment, UpdateOp op);

	public void gotMarketSegmentStatusSnapshotResponse(String reqId, SegmentWrap segment, boolean last);
	
	public void gotMarketSegmentStatusSnapshotReject(String reqId, String text);
	
	public void gotMarketSegmentStatusUpdateReport(SegmentWrap segment);
	
	public void gotCorporateActionSnapshotResponse(String reqId, CorporateActionWrap ca, boolean last);
	
	public void gotCorporateActionSnapshotReject(String reqId, String text);
	
	public void gotCorporateActionUpdateReport(CorporateActionWrap ca, UpdateOp op);
	
}
