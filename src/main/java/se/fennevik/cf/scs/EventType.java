/*
 * Classifies how an update arrived by pairing a list position (single, one in a snapshot list, or
 * last in a list) with whether it answers a request. Both parts are private, so callers query them
 * only through the boolean methods.
 */
package se.fennevik.cf.scs;

public enum EventType {
	/**
	 * Normal single
	 */
	SINGLE_RECEIVE(ListPosition.SINGLE, ReceiveType.NORMAL),
	/**
	 * Reply to a request
	 */
	SINGLE_REPLY(ListPosition.SINGLE, ReceiveType.REPLY),
	/**
	 * One in a list of snapshots
	 */
	SNAPSHOT_ONE_IN_LIST(ListPosition.ONE_IN_LIST, ReceiveType.NORMAL),
	/**
	 * Last in a list of snapshots
	 */
	SNAPSHOT_LAST(ListPosition.LAST_IN_LIST, ReceiveType.NORMAL);

	private enum ListPosition {
		ONE_IN_LIST, LAST_IN_LIST, SINGLE
	}

	private enum ReceiveType {
		NORMAL, REPLY
	}

	private final ListPosition listPosition;
	private final ReceiveType rType;
 

	private EventType(ListPosition listPosition, ReceiveType rType) {
		this.listPosition = listPosition;
		this.rType = rType;
	}

	public boolean isReply() {
		return this.rType == ReceiveType.REPLY;
	}

	public boolean isSnapShot() {
		return this.listPosition == ListPosition.ONE_IN_LIST || this.listPosition == ListPosition.LAST_IN_LIST;
	}

	/**
	 * Only ONE_IN_LIST counts as not last, so both single events and SNAPSHOT_LAST return true;
	 * for example, SINGLE_REPLY.isLast() is true.
	 */
	public boolean isLast() {
		return this.listPosition != ListPosition.ONE_IN_LIST;
	}

	/**
	 * Unlike isLast, this is true for SNAPSHOT_LAST alone.
	 */
	public boolean isLastSnapshot() {
		return this == EventType.SNAPSHOT_LAST;
	}
}
