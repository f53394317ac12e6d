/*
 * Callbacks that PublicMessageReceiver invokes for instrument list and instrument status traffic,
 * in addition to the inherited segment and corporate action callbacks.
 */
package se.fennevik.cf.fms.service;

import se.fennevik.cf.fms.common.UpdateOp;

public interface PublicUpdateListener extends StructureUpdateListener {

	/**
	 * size is the number of instruments in one fragment; last marks the final fragment.
	 */
	void gotInstrumentSnapshotResponse(String reqId, int size, boolean last);
	void gotInstrumentSnapshotReject(String reqId);
	void gotInstrumentUpdateReport(InstrumentWrap instrument, UpdateOp op);
	void gotInstrumentStatusSnapshotResponse(String reqId, InstrumentWrap instrument, boolean last);
	void gotInstrumentStatusSnapshotReject(String reqId);
	void gotInstrumentStatusUpdateReport(InstrumentWrap instrument);
}
