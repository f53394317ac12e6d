package se.fennevik.cf.scs;

public enum EventType {
	/**
	 * Normal single
	 */
	SINGLE_RECEIVE(XXType.SINGLE, ReceiveType.NORMAL),
	/**
	 * Reply to a request
	 */
	SINGLE_REPLY(XXType.SINGLE, ReceiveType.REPLY),
	/**
	 * One in a list of snapshots
	 */
	SNAPSHOT_ONE_IN_LIST(XXType.ONE_IN_LIST, ReceiveType.NORMAL),
	/**
	 * Last in a list of snapshots
	 */
	SNAPSHOT_LAST(XXType.LAST_IN_LIST, ReceiveType.NORMAL);

	private enum XXType {
		ONE_IN_LIST, LAST_IN_LIST, SINGLE
	}

	private enum ReceiveType {
		NORMAL, REPLY
	}

	private final XXType xxType;
	private final ReceiveType rType;
 

	private EventType(XXType xx, ReceiveType rType) {
		this.xxType = xx;
		this.rType = rType;
	}

	public boolean isReply() {
		return this.rType == ReceiveType.REPLY;
	}

	/**
	 * True for both list entries and the final one, never for single events.
	 */
	public boolean isSnapShot() {
		return this.xxType == XXType.ONE_IN_LIST || this.xxType == XXType.LAST_IN_LIST;
	}

	/**
	 * SINGLE events also count as last; only ONE_IN_LIST entries are followed by more.
	 */
	public boolean isLast() {
		return this.xxType != XXType.ONE_IN_LIST;
	}

	public boolean isLastSnapshot() {
		return this == EventType.SNAPSHOT_LAST;
	}
}
