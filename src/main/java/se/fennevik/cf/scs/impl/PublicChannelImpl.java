package se.fennevik.cf.scs.impl;

import java.util.Collections;
import java.util.EventListener;
import java.util.List;

import se.fennevik.cf.fms.common.DisconnectReason;
import se.fennevik.cf.fms.common.FMSException;
import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.cf.fms.service.CorporateActionWrap;
import se.fennevik.cf.fms.service.InstrumentWrap;
import se.fennevik.cf.fms.service.PublicMessageSender;
import se.fennevik.cf.fms.service.PublicUpdateListener;
import se.fennevik.cf.fms.service.Request;
import se.fennevik.cf.fms.service.SegmentWrap;
import se.fennevik.cf.fms.service.TraderService;
import se.fennevik.cf.scs.Channel;
import se.fennevik.cf.scs.ChannelListener;
import se.fennevik.cf.scs.EventType;
import se.fennevik.cf.scs.PublicChannel;
import se.fennevik.cf.scs.PublicChannelListener;

/**
 * Implementation of the public messages on the market Data
 * 
 */
class PublicChannelImpl extends ChannelImpl implements PublicChannel, PublicUpdateListener {

	/**
	 * Fixed at construction; the only constructor sets it to true, so segment snapshots are
	 * requested and segment update reports are forwarded.
	 */
	private final boolean segmentChannel;

	/**
	 * Slot indices into the snapshot result aggregator. The four values 0 to 3 match the slot
	 * count 4 passed to the super constructor, and requestIndexToString must name each of them.
	 */
	final static int SEGMENT_DATA = 2;

	final static int INSTRUMENT_DATA = 0;

	final static int SEGMENT_STATUS = 3;

	final static int INSTRUMENT_STATUS = 1;

	/**
	 * Creates a market data Channel that will be linked to an exisiting channel
	 * identified by the channelID
	 * 
	 * @param c
	 *            the Connector to be used for session set up.
	 * @param channelID
	 *            The channel to which this virtual Channel will be linked
	 */

	PublicChannelImpl(final String channelID, final Connector c) {
		/*
		 * A dedicated channelState tracks the progress and state of snapshot
		 * requests, including the individual status requests on segment
		 * channels.
		 */
		super(channelID, c, 4);
		segmentChannel = true;
		log.debug("Public Channel {} created. Is segmentChannel={}", channelID, segmentChannel);
	}

	/**
	 * Adds a listener for ModelUpdates
	 * 
	 * @param l
	 *            the listener
	 * @see PublicChannelListener
	 */
	@Override
	public void addPublicChannelListener(final PublicChannelListener l) {
		super.addListener(PublicChannelListener.class, l);
	}

	/**
	 * Removes a listener for ModelUpdates
	 * 
	 * @param l
	 *            the listener
	 * @see PublicChannelListener
	 */
	@Override
	public void removePublicChannelListener(final PublicChannelListener l) {
		super.removeListener(PublicChannelListener.class, l);
	}

	/**
	 * Returns true if this is a channel receiving market segment information.
	 * 
	 * @return true if the channel supports market segments.
	 */
	@Override
	public boolean isSegmentChannel() {
		return segmentChannel;
	}

	@Override
	public boolean isPublic() {
		return true;
	}

	@Override
	public boolean isPrivate() {
		return false;
	}
	
	@Override
	void killPendingRequests() {
		//nop
	}

	
	/**
	 * With ignoreStatus set, only the data snapshots count; the two status snapshots are not
	 * checked.
	 */
	@Override
	public boolean isSynchronized(final boolean ignoreStatus) {
		if (!ignoreStatus) {
			return myState.isSynchronized();
		} else {
			if (segmentChannel) {
				return myState.getSnapshotResult().isOK(SEGMENT_DATA) && myState.getSnapshotResult().isOK(INSTRUMENT_DATA);
			} else {
				return myState.getSnapshotResult().isOK(INSTRUMENT_DATA);
			}
		}
	}

	/**
	 * Returns the List of MarketDataChannels linked to this.
	 * 
	 * @return an empty List.
	 */
	@Override
	public List<Channel> getChildChannels() {
		// Raw, immutable empty list; callers cannot add to it.
		return Collections.EMPTY_LIST;
	}

	/**
	 * Returns true.
	 * 
	 * @return true
	 */
	@Override
	public boolean isLeafChannel() {
		return true;
	}

	/**
	 * The trader service may already be gone at disconnect, hence the null check; startListening
	 * and stopListening do not check.
	 */
	@Override
	public void disconnect() {
		super.disconnect();
		final TraderService traderService = connector.getTraderService();
		if (traderService != null) {
			traderService.removePublicUpdateListener(channelID, this);
		}
	}

	@Override
	protected void startListening() {
		connector.getTraderService().addPublicUpdateListener(channelID, this);
	}

	@Override
	protected void stopListening() {
		connector.getTraderService().removePublicUpdateListener(channelID, this);
	}

	/**
	 * Got an Update Report for instruments
	 */
	public void gotInstrumentUpdateReport(final InstrumentWrap instrument, final UpdateOp op) {
		if (instrument == null) {
			log.warn("gotInstrumentUpdateReport called with instrument null. Event will be ignored");
			return;
		}

		logIncoming("gotInstrumentUpdateReport", instrument, op, null);
		// A MODIFY whose previous parent differs from the current segment is sent to listeners as
		// a move: DELETE under the old parent first, then ADD, so listeners remove it from the old
		// place before it appears in the new one. A null previous parent means an ordinary modify.
		switch (op) {
		case MODIFY:
			final String oldParent = instrument.getPrevParent();
			final String newParent = instrument.getMarketSegmentId();
			if (oldParent == null || oldParent.equals(newParent)) {
				fireInstrumentReceived(instrument, UpdateOp.MODIFY, false, newParent);
			} else {
				// Moved to a different market segment.
				fireInstrumentReceived(instrument, UpdateOp.DELETE, false, oldParent);
				fireInstrumentReceived(instrument, UpdateOp.ADD, false, newParent);
				// Clearing the previous parent keeps a later MODIFY of the same instrument from
				// being treated as another move.
				instrument.setPrevParent(null);
				instrument.setPrevMarket(null);
			}
			break;
		case ADD:
			fireInstrumentReceived(instrument, op, false, instrument.getMarketSegmentId());
			break;
		case DELETE:
			fireInstrumentReceived(instrument, op, false, instrument.getMarketSegmentId());
			break;
		default:
			log.error("Operation type {} is not supported for Instruments", op);
		}
	}

	/**
	 * Business message rejects are not supported; they are only logged.
	 */
	public void gotBusinessMessageReject(final String reqId, final int reason, final String text) {
		log.warn("gotBusinessMessageReject not supported");
	}

	public void gotCorporateActionSnapshotReject(final String reqId, final String busRejReason) {
		//Nothing here. this will be handled on the snapshotListener
	}

	public void gotCorporateActionSnapshotResponse(final String reqId, final CorporateActionWrap ca, final boolean lastReply) {
		log.warn("gotCorporateActionSnapshotResponse not supported");
	}

	public void gotCorporateActionUpdateReport(final CorporateActionWrap ca, final UpdateOp op) {
		log.warn("gotCorporateActionUpdateReport not supported");
	}

	/**
	 * Snapshot replies on this channel are handled by PublicSnapshotRequest, which registers its
	 * own listener for the same channel ID.
	 */
	@Override
	public void gotInstrumentSnapshotReject(final String reqId) {
		//Nop listener is only listening on status updates
	}

	@Override
	public void gotInstrumentSnapshotResponse(final String reqId, final int listSize, final boolean lastReply) {
		//Nop listener is only listening on status updates

	}

	@Override
	public void gotInstrumentStatusSnapshotReject(final String reqId) {
		//Nop listener is only listening on update reports
	}

	@Override
	public void gotInstrumentStatusSnapshotResponse(final String reqId, final InstrumentWrap instrument, final boolean resultComplete) {
		//Nop listener is only listening on update reports
	}

	@Override
	public void gotMarketSegmentSnapshotResponse(final String reqId, final SegmentWrap marketSegment, final boolean lastReply) {
		//Nop listener only listens on status updates

	}

	@Override
	public void gotMarketSegmentStatusSnapshotReject(final String reqId, final String reason) {
		//Nop listener only listens on status updates

	}

	@Override
	public void gotMarketSegmentStatusSnapshotResponse(final String reqId, final SegmentWrap marketSegment, final boolean resultComplete) {
		//Nop listener only listens on status updates

	}

	/**
	 * Process InstrumentStatus Update Reports received on the updateHandler.
	 */
	public void gotInstrumentStatusUpdateReport(final InstrumentWrap instrument) {
		if (instrument == null) {
			log.warn("gotInstrumentStatusUpdateReport called with instrument null. Event will be ignored");
			return;
		}
		logIncoming("gotInstrumentStatusUpdateReport", instrument, UpdateOp.MODIFY, null);
		fireInstrumentReceived(instrument, UpdateOp.MODIFY, false, null);
	}

	/**
	 * Process incoming Market segment status Updateports. This will set the
	 * segment status but does not say anything about it's place in the Model.
	 * 
	 * @param marketSegment
	 *            the Market Segment received as an Update Report.
	 */
	public void gotMarketSegmentStatusUpdateReport(final SegmentWrap marketSegment) {
		// Segment reports are only forwarded on segment channels.
		if (!segmentChannel) {
			log.warn("gotMarketSegmentStatusUpdateReport on channel on channel that is not segment channel. Report will be ignored ");
			return;
		}
		if (marketSegment == null) { // should not be possible
			log.warn("gotMarketSegmentStatusUpdateReport called with segment argument null. Event will be ignored");
			return;
		}
		logIncoming("gotMarketSegmentStatusUpdateReport", marketSegment, UpdateOp.MODIFY, null);

		fireSegmentReceived(marketSegment, UpdateOp.MODIFY, false, null);
	}

	/**
	 * used to process Update Segments Reports received from the updateHandler.
	 */
	public void gotMarketSegmentUpdateReport(final SegmentWrap marketSegmentWrap, final UpdateOp op) {
		if (!segmentChannel) {
			log.warn("gotMarketSegmentUpdateReport on channel on channel that is not segment channel. Report will be ignored ");
			return;
		}
		if (marketSegmentWrap == null) { // should not be possible
			log.warn("gotMarketSegmentUpdateReport called with segmentWrap=null . Report will be ignored");
			return;
		}
		logIncoming("gotMarketSegmentUpdateReport", marketSegmentWrap, op, null);

		switch (op) {
		case MODIFY:
			final String oldParent = marketSegmentWrap.getPrevParent();
			final String newParent = marketSegmentWrap.getParentSegmentId();
			log.trace("MODIFY on segment oldParent is {} newParent is {}", oldParent, newParent);
			// Unlike instruments, a null old parent counts as unchanged only if the new parent is
			// also null. Example: old null, new "S1" gives DELETE with parent null, then ADD under
			// "S1".
			if (oldParent == null && newParent == null || oldParent != null && oldParent.equals(newParent)) {
				// Just a modification of Segment
				fireSegmentReceived(marketSegmentWrap, UpdateOp.MODIFY, false, newParent);
			} else {
				// We have moved a segment
				fireSegmentReceived(marketSegmentWrap, UpdateOp.DELETE, false, oldParent);
				fireSegmentReceived(marketSegmentWrap, UpdateOp.ADD, false, newParent);
				// Reset so the next MODIFY is compared against a fresh previous parent.
				marketSegmentWrap.setPrevParent(null);
			}
			break;

		case ADD:
			fireSegmentReceived(marketSegmentWrap, op, false, marketSegmentWrap.getParentSegmentId());
			break;

		case DELETE:
			fireSegmentReceived(marketSegmentWrap, op, false, marketSegmentWrap.getParentSegmentId());
			break;

		default:
			log.error("Update Operation {} not supported for data objects of type segment", op);
		}
	}

	/**
	 * Fires modelUpdate events to listeners.
	 * 
	 * @param instrument
	 *            the instrument transmitted from CF
	 * @param op
	 *            the <code>UpdateOp</code> that indicates the type of event
	 *            (ADD,DELETE,MODIFY)
	 * @param wasReply
	 *            true if the <code>UpdateOp</code> is the reply to a request
	 *            made by a <code>Trader</code>
	 */
	private void fireInstrumentReceived(final InstrumentWrap instrument, final UpdateOp op, final boolean wasReply, final String prevParentSegmentID) {
		// op is required. A null instrument still reaches listeners, but the data-received trace
		// is skipped.
		if (op == null) {
			throw new IllegalArgumentException("fireInstrumentRecived called with UpdateOp null");
		}
		if (instrument != null) {
			fireDataReceived(this, op + " on instrument", instrument);
		}
		final EventType type = wasReply ? EventType.SINGLE_REPLY : EventType.SINGLE_RECEIVE;
		for (final EventListener l : listenerList) {
			if (l instanceof PublicChannelListener) {
				try {
					log.debug("fireInstrumentReceived to listener {}", l);
					((PublicChannelListener) l).instrumentReceived(this, op, instrument, type, prevParentSegmentID);
				} catch (final Exception e) {
					// An exception from one listener is handled here and does not stop delivery to
					// the rest.
					handleNotificationException(e, instrument, "instrumentReceived", op, type, l);
				}

			}
		}
	}

	/**
	 * Fires a segment model Udate to all listeners.
	 * 
	 * @param segment
	 *            the segment infromation as received from CF
	 * @param op
	 *            the operation
	 * @param wasReply
	 *            if this was the reply to a request.
	 */
	private void fireSegmentReceived(final SegmentWrap segment, final UpdateOp op, final boolean wasReply, final String prevParentSegmID) {
		if (op == null) {
			throw new IllegalArgumentException("fireSegmentRecived called with UpdateOp null");
		}
		if (segment != null) {
			fireDataReceived(this, op + " on MarketSegment", segment);
		}
		final EventType type = wasReply ? EventType.SINGLE_REPLY : EventType.SINGLE_RECEIVE;
		for (final EventListener l : listenerList) {
			if (l instanceof PublicChannelListener) {
				try {
					// Live updates carry sequence number -1; snapshot messages carry their
					// position instead.
					log.debug("fireSegmentReceived to listener {} operation={}", l, op);
					((PublicChannelListener) l).segmentReceived(this, op, segment, type, -1, prevParentSegmID);
				} catch (final Exception e) {
					handleNotificationException(e, segment, "segmentReceived", op, type, l);
				}
			}
		}
	}

	/**
	 * Called as part of the snapshot by the internal PublicSnapshotRequest
	 * 
	 * @param op
	 * @param instrument
	 * @param isLast
	 */
	private void fireInstrumentSnapshotReceived(final UpdateOp op, final InstrumentWrap instrument, final boolean isLast) {
		// Snapshot events never carry a previous parent; the last message is marked SNAPSHOT_LAST
		// so listeners know the list is complete.
		final EventType type = isLast ? EventType.SNAPSHOT_LAST : EventType.SNAPSHOT_ONE_IN_LIST;
		for (final EventListener l : listenerList) {
			if (l instanceof PublicChannelListener) {
				try {
					log.trace("fireInstrumentSnapshotReceived to listener {} operation={}", l, op);
					((PublicChannelListener) l).instrumentReceived(this, op, instrument, type, null);
				} catch (final Exception e) {
					handleNotificationException(e, instrument, "instrumentReceived", op, type, l);
				}

			}
		}
	}

	private void fireSegmentSnapshotReceived(final SegmentWrap seg, final UpdateOp op, final boolean isLast, final int msgSeq) {
		final EventType type = isLast ? EventType.SNAPSHOT_LAST : EventType.SNAPSHOT_ONE_IN_LIST;
		for (final EventListener l : listenerList) {
			if (l instanceof PublicChannelListener) {
				try {
					if (log.isTraceEnabled()) {
						log.trace("fireSegmentSnapshotReceived to listener {} operation={}", l, op);
					}
					((PublicChannelListener) l).segmentReceived(this, op, seg, type, msgSeq, null);
				} catch (final Exception e) {
					handleNotificationException(e, seg, "segmentReceived", op, type, l);
				}
			}
		}
	}

	/**
	 * Fires a modelcleared event to all listeners. This overrides the inherited
	 * method to even inform the old PublicChannel listeners.
	 * 
	 * @param c
	 *            The channel that was cleared.
	 */
	@Override
	protected void fireModelCleared(final Channel c) {
		// A listener implementing both interfaces is told twice. Both calls share one try, so if
		// the first throws, the second is skipped for that listener.
		for (final EventListener l : listenerList) {
			try {
				if (l instanceof PublicChannelListener) {
					((PublicChannelListener) l).modelCleared(this);
				}
				if (l instanceof ChannelListener) {
					((ChannelListener) l).modelCleared(this);

				}
			} catch (final Exception e) {
				handleNotificationException(e, null, "modelCleared", null, null, l);
			}
		}
	}

	/**
	 * Internal class handling instrument and segment snapshot responses from
	 * the server.
	 */
	private class PublicSnapshotRequest implements PublicUpdateListener, se.fennevik.cf.fms.service.ChannelListener, Runnable {

		/**
		 * Same object as the channel state's snapshot result; completion checks lock on it so
		 * replies on different threads cannot both finish the snapshot.
		 */
		final SnapshotResultAggregator reqStatus;
		/**
		 * segmentNo is post-incremented, so segment data messages are numbered from 0.
		 * segmentStatusNo is pre-incremented, so status messages start at 1.
		 */
		int segmentNo = 0;
		int instrumentNo = 0;
		int segmentStatusNo = 0;
		int instrumentStatusNo = 0;
		final boolean makeSegmentSnapshot;

		PublicSnapshotRequest(final boolean makeSegmentSnapshot) {
			reqStatus = myState.getSnapshotResult();
			this.makeSegmentSnapshot = makeSegmentSnapshot;
		}

		/**
		 * Invoked by makeSnapshot()
		 */
		public void run() {

			// The listener is registered before any request goes out, so early replies are
			// matched. Each data request is sent first; its status request follows only after the
			// data's last reply.
			try {
				final TraderService myTraderService = connector.getTraderService();
				final PublicMessageSender publicSender = myTraderService.getPublicMessageSender();

				// Register as listener to PublicUpdates, and to the channel, so that a disconnect
				// removes both.
				myTraderService.addPublicUpdateListener(channelID, this);
				myTraderService.addChannelListener(channelID, this);

				if (makeSegmentSnapshot) {
					try {
						// Send the MarketDefinitionRequest
						final Request cfReq = publicSender.createMarketSegmentSnapshotRequest();
						final String requestID = cfReq.id;
						cfReq.send(channelID);

						// Store the requestID for matching the replies
						logOutgoingSSRequest("Segments", requestID);
						reqStatus.messageSent(SEGMENT_DATA, requestID);
					} catch (final FMSException e) {
						log.warn("Failed to send market definition request " + e.getMessage(), e);
						// The segment status request depends on the segment data reply, so both
						// slots fail together.
						reqStatus.sendFailed(SEGMENT_DATA);
						reqStatus.sendFailed(SEGMENT_STATUS);
					}
				}
				// Send the SecurityList Request
				try {
					final Request cfReq = publicSender.createInstrumentSnapshotRequest();
					final String securityListReqID = cfReq.id;
					cfReq.send(channelID);

					logOutgoingSSRequest("Instruments", securityListReqID);
					reqStatus.messageSent(INSTRUMENT_DATA, securityListReqID);
				} catch (final FMSException e) {
					log.warn("Failed to send instrumentSnapshotRequest request " + e.getMessage(), e);
					// Same dependency as for segments: no instrument data means no instrument
					// status request.
					reqStatus.sendFailed(INSTRUMENT_DATA);
					reqStatus.sendFailed(INSTRUMENT_STATUS);
				}
			} finally {
				// If something is still pending, completion happens when its
				// reply arrives; otherwise finish here.
				synchronized (reqStatus) {
					// Completion happens here only when nothing is pending, such as when every
					// send failed. Otherwise the final reply handlers call completed().
					if (reqStatus.isCompleted()) {
						completed(); // This kills the listener on everything
					}
				}
			}
		}

		/**
		 * Invoked when all replies are received results in the
		 * resultAggregators notifySetComplete being called and cleaningup in
		 * the class. 
		 */
		private void completed() {
			// The finally block removes the listeners even if updating the channel state throws.
			try {
				logSnapshotStatus();
				if (reqStatus.isSuccessful()) {
					myState.setSnapshotSucess();
				} else {
					myState.setSnapshotFailed();
				}
			} finally {
				// From this point on we can kill the listener/requestHandler
				connector.getTraderService().removePublicUpdateListener(channelID, this);
				connector.getTraderService().removeChannelListener(channelID, this);
			}
		}

		// Incoming messages

		/**
		 * Internal receiver of MarketDefinitionRequests
		 */
		public void gotMarketSegmentSnapshotResponse(final String reqId, final SegmentWrap marketSegment, final boolean last) {
			if (!makeSegmentSnapshot) {
				log.warn("gotMarketSegmentSnapshotResponse on channel that is not a segment channel. Response will be ignored");
				return;
			}
			// Replies whose ID does not match the registered request are dropped, so replies to
			// other or earlier requests do not count.
			if (!reqStatus.isMatchingRequestID(SEGMENT_DATA, reqId)) {
				//The ReqId does not match the Registered for this request Id.
				logNonMatchingSnapshotReply("gotMarketSegmentSnapshotResponse()", reqId, reqStatus.getRequestID(SEGMENT_DATA));
				return;
			}
			// A null segment is accepted only as the end-of-data marker with last set; it is still
			// passed to listeners as the SNAPSHOT_LAST event.
			if (marketSegment != null) {
				logIncoming("gotMarketSegmentSnapshotResponse", marketSegment, UpdateOp.ADD, reqId);
				reqStatus.gotPartialReply(SEGMENT_DATA, reqId);
				fireDataReceived(PublicChannelImpl.this, UpdateOp.ADD + " on MarketSegment", marketSegment);
			}// a null segment is only valid as the end of data marker
			else if (!last) {
				log.warn("gotMarketSegmentSnapshotResponse with segment argument null and last=false. Event will be ignored");
				return;
			}

			fireSegmentSnapshotReceived(marketSegment, UpdateOp.ADD, last, segmentNo++);
			// The status request is recorded in reqStatus before the segment data reply is marked
			// final below, so the completion check already counts it.
			if (last) {
				// Send the next snapshot if all is well.
				try {
					final TraderService myTraderService = connector.getTraderService();
					final PublicMessageSender publicSender = myTraderService.getPublicMessageSender();
					final Request cfReq = publicSender.createMarketSegmentStatusSnapshotRequest();
					final String segmentStatusReqID = cfReq.id;
					cfReq.send(channelID);
					logOutgoingSSRequest(requestIndexToString(SEGMENT_STATUS), segmentStatusReqID);
					reqStatus.messageSent(SEGMENT_STATUS, segmentStatusReqID);
				} catch (final FMSException e) {
					log.warn("Failed to send SegmentStatusSnapshot Request " + e.getMessage(), e);
					reqStatus.sendFailed(SEGMENT_STATUS);
				}

				// When this is done the MarketDataChannel must be set to the
				// Connected state.
				// The following will declare the channel state
				synchronized (reqStatus) {
					// Completion is checked under the lock because instrument replies may finish
					// the snapshot concurrently.
					if (reqStatus.gotFinalReply(SEGMENT_DATA, reqId)) {
						log.debug("Got all snapshots replies!");
						completed();
					}
				}
			}

		}

		/**
		 * Internal receiver of instrument snapshot responses
		 */
		public void gotInstrumentSnapshotResponse(final String reqId, final int size, final boolean last) {
			if (!reqStatus.isMatchingRequestID(INSTRUMENT_DATA, reqId)) {
				//The ReqId does not match the Registered for this request Id.
				logNonMatchingSnapshotReply("gotInstrumentSnapshotResponse()", reqId, reqStatus.getRequestID(INSTRUMENT_DATA));
				return;
			}
			// This reply carries only a list size, not instruments; listeners get a single
			// SNAPSHOT_LAST event with a null instrument when the last reply arrives.
			reqStatus.gotPartialReply(INSTRUMENT_DATA, reqId);
			fireDataReceived(PublicChannelImpl.this, "Received " + size + " Instruments", null);
			log.debug("gotInstrumentSnapshotResponse ListSize:{} is last {} ReqId={}", new Object[] { size, last, reqId });
			// If the next snapshot request shall be made this is the right place
			// to do it!
			if (last) {
				// Send the next snapshot if all is well.
				try {
					fireInstrumentSnapshotReceived(UpdateOp.ADD, null, true);
					final TraderService myTraderService = connector.getTraderService();
					final PublicMessageSender publicSender = myTraderService.getPublicMessageSender();
					final Request cfReq = publicSender.createInstrumentStatusSnapshotRequest();
					final String instrumentStatusReqID = cfReq.id;
					cfReq.send(channelID);
					logOutgoingSSRequest(requestIndexToString(INSTRUMENT_STATUS), instrumentStatusReqID);
					reqStatus.messageSent(INSTRUMENT_STATUS, instrumentStatusReqID);

				} catch (final FMSException e) {
					log.warn("Failed to send instrumentStatusSnapshot Request " + e.getMessage(), e);
					reqStatus.sendFailed(INSTRUMENT_STATUS);
				}
				synchronized (reqStatus) {
					if (reqStatus.gotFinalReply(INSTRUMENT_DATA, reqId)) {
						completed();
					}

				}
			}
		}

		/**
		 * Handles the Business Reject if the trader is not allowed to make
		 * an instrument snapshot request
		 */
		public void gotInstrumentSnapshotReject(final String reqId) {
			log.warn("gotInstrumentStatusReject");
			if (!reqStatus.isMatchingRequestID(INSTRUMENT_DATA, reqId)) {
				//The ReqId does not match the Registered for this request Id.
				logNonMatchingSnapshotReply("gotInstrumentSnapshotReject()", reqId, reqStatus.getRequestID(INSTRUMENT_DATA));
				return;
			}
			// The data request failed. After a reject the status snapshot is never requested, so
			// its slot is marked failed before the data request is closed.
			reqStatus.gotPartialReplyFailure(INSTRUMENT_DATA, reqId); // at
			// this
			// point
			// we
			// failed.
			reqStatus.sendFailed(INSTRUMENT_STATUS);

			synchronized (reqStatus) {
				// we still must wait for the reply to the secondRequest
				if (reqStatus.gotFinalReply(INSTRUMENT_DATA, reqId)) {
					completed();
				}
			}
		}

		/**
		 * Internal receiver of MarketSegmentStatusSnapshot Response
		 */
		public void gotMarketSegmentStatusSnapshotResponse(final String reqId, final SegmentWrap segment, final boolean last) {
			if (!makeSegmentSnapshot) {
				log.warn("gotMarketSegmentStatusSnapshotResponse on channel that hasn't made a snapshot request. Response will be ignored");
				return;
			}
			if (!reqStatus.isMatchingRequestID(SEGMENT_STATUS, reqId)) {
				logNonMatchingSnapshotReply("gotMarketSegmentStatusSnapshotResponse()", reqId, reqStatus.getRequestID(SEGMENT_STATUS));
				return;
			}
			if (segment != null) {
				logIncoming("gotMarketSegmentStatusSnapshotResponse", segment, UpdateOp.MODIFY, reqId);
			}

			reqStatus.gotPartialReply(SEGMENT_STATUS, reqId);
			// Incremented before use, so the first status message gets sequence 1.
			segmentStatusNo++;
			fireSegmentSnapshotReceived(segment, UpdateOp.MODIFY, last, segmentStatusNo);
			if (last) {
				// When this is done the MarketDataChannel must be set to the
				// Connected state.
				// The following will declare the channel state
				synchronized (reqStatus) {
					if (reqStatus.gotFinalReply(SEGMENT_STATUS, reqId)) {
						completed();
					}
				}
			} else {
				fireDataReceived(PublicChannelImpl.this, "Snapshot Status is " + segment.getTradingSessionStatus(), segment);
			}

		}

		public void gotMarketSegmentStatusSnapshotReject(final String reqID, final String reason) {
			if (!makeSegmentSnapshot) {
				log.warn("gotMarketSegmentStatusSnapshotReject on channel that hasn't made a snapshot request. Reject will be ignored");
				return;
			}
			if (!reqStatus.isMatchingRequestID(SEGMENT_STATUS, reqID)) {
				logNonMatchingSnapshotReply("gotMarketSegmentStatusSnapshotReject()", reqID, reqStatus.getRequestID(SEGMENT_STATUS));
				return;
			}

			log.warn("gotMarketSegmentStatusReject reason was {}", reason);
			reqStatus.gotPartialReplyFailure(SEGMENT_STATUS, reqID);
			// When this is done the MarketDataChannel must be set to the
			// Connected state.
			// The following will declare the channel state
			synchronized (reqStatus) {
				if (reqStatus.gotFinalReply(SEGMENT_STATUS, reqID)) {
					completed();
				}
			}
		}

		public void gotInstrumentStatusSnapshotResponse(final String reqId, final InstrumentWrap instrument, final boolean last) {
			if (!reqStatus.isMatchingRequestID(INSTRUMENT_STATUS, reqId)) {
				logNonMatchingSnapshotReply("gotInstrumentStatusSnapshotResponse()", reqId, reqStatus.getRequestID(INSTRUMENT_STATUS));
				return;
			}
			reqStatus.gotPartialReply(INSTRUMENT_STATUS, reqId);
			if (instrument != null) {
				logIncoming("gotInstrumentStatusSnapshotResponse", instrument, UpdateOp.MODIFY, reqId);
			}
			fireInstrumentSnapshotReceived(UpdateOp.MODIFY, instrument, last);
			if (last) {
				// When this is done the MarketDataChannel must be set to the
				// Connected state.
				// The following will declare the channel state
				synchronized (reqStatus) {
					if (reqStatus.gotFinalReply(INSTRUMENT_STATUS, reqId)) {
						completed();
					}
				}
			} else {
				// Only non-final replies produce this trace.
				fireDataReceived(PublicChannelImpl.this, "Status for ", instrument);
			}
		}

		public void gotInstrumentStatusSnapshotReject(final String reqId) {
			log.warn("gotInstrumentStatusSnapshotReject");
			if (!reqStatus.isMatchingRequestID(INSTRUMENT_STATUS, reqId)) {
				logNonMatchingSnapshotReply("gotInstrumentStatusSnapshotReject()", reqId, reqStatus.getRequestID(INSTRUMENT_STATUS));
				return;
			}
			reqStatus.gotPartialReplyFailure(INSTRUMENT_STATUS, reqId);
			// When this is done the MarketDataChannel must be set to the
			// Connected state.
			// The following will declare the channel state
			synchronized (reqStatus) {
				if (reqStatus.gotFinalReply(INSTRUMENT_STATUS, reqId)) {
					completed();
				}
			}
		}

		public void gotBusinessMessageReject(final String reqId, final int reason, final String text) {
			log.warn("gotBusinessMessageReject not supported");
		}

		public void gotCorporateActionSnapshotResponse(final String reqId, final CorporateActionWrap ca, final boolean last) {
			log.warn("gotCorporateActionSnapshotResponse not Supported");
		}

		public void gotCorporateActionSnapshotReject(final String reqId, final String reason) {
			log.warn("gotCorporateActioNSnapshotReject NotSupported");
		}

		public void gotCorporateActionUpdateReport(final CorporateActionWrap ca, final UpdateOp op) {
			log.warn("Leak in SnapshotRequest");
		}

		/**
		 * This listener also receives live update reports for the channel; the channel's own
		 * listener handles them, so they are only logged here.
		 */
		public void gotInstrumentStatusUpdateReport(final InstrumentWrap instrument) {
			log.warn("Got non SnapshotResponse (gotInstrumentStatusUpdateReport) in snapshot listener. Status is {}", getStatus());

		}

		public void gotMarketSegmentStatusUpdateReport(final SegmentWrap marketSegment) {
			log.warn("Got non SnapshotResponse (gotMarketSegmentStatusUpdateReport) in snapshot listener. Status is {}", getStatus());
		}

		public void gotMarketSegmentUpdateReport(final SegmentWrap marketSegmentWrap, final UpdateOp op) {
			log.warn("Got non SnapshotResponse (gotMarketSegmentUpdateReport) in snapshot listener. Status is {}", getStatus());
		}

		public void gotInstrumentUpdateReport(final InstrumentWrap instrument, final UpdateOp action) {
			log.warn("Got non SnapshotResponse (gotInstrumentUpdateReport) in snapshot listener. Status is {}", getStatus());
		}

		public void connected(final String channel, final boolean stateLost) {
		}

		/**
		 * Only the snapshot listeners are removed; no completion is signalled and the channel
		 * state is left as it is.
		 */
		public void disconnected(final String channel, final DisconnectReason reason) {
			if (channel.equals(channelID)) {
				log.debug("Channel got disconnected while performing snapshot. Snapshot listener will stop listening");
				connector.getTraderService().removePublicUpdateListener(channelID, this);
				connector.getTraderService().removeChannelListener(channelID, this);
			}

		}

		public void modelClearedOn(String channel) {
		}

	}

	/**
	 * Runs on the caller's thread. Sending happens here, but completion normally comes later from
	 * the reply handlers.
	 */
	@Override
	void makeSnapshot() {
		final PublicSnapshotRequest request = new PublicSnapshotRequest(segmentChannel);
		request.run();
	}

	/**
	 * Used in log output; must cover every slot index defined above.
	 */
	@Override
	String requestIndexToString(final int index) {
		switch (index) {
		case INSTRUMENT_DATA:
			return "Instruments";

		case SEGMENT_DATA:
			return "Segments";

		case INSTRUMENT_STATUS:
			return "Instrument Status";

		case SEGMENT_STATUS:
			return "Segment Status";
		default:
		}
		return "Unknown";
	}
}
