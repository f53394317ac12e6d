// Stand-in for the maker's FIX message library: the standard header, base of every message.
package se.fennevik.fix.messages;

import java.io.Serializable;

public class StandardHeader implements Serializable {

	private int MsgSeqNum;
	private String SenderCompID;
	private String SenderSubID;
	private String TargetCompID;
	private String TargetSubID;
	private long SendingTime;

	public int getMsgSeqNum() {
		return MsgSeqNum;
	}

	public void setMsgSeqNum(int msgSeqNum) {
		MsgSeqNum = msgSeqNum;
	}

	public String getSenderCompID() {
		return SenderCompID;
	}

	public void setSenderCompID(String senderCompID) {
		SenderCompID = senderCompID;
	}

	public String getSenderSubID() {
		return SenderSubID;
	}

	public void setSenderSubID(String senderSubID) {
		SenderSubID = senderSubID;
	}

	public String getTargetCompID() {
		return TargetCompID;
	}

	public void setTargetCompID(String targetCompID) {
		TargetCompID = targetCompID;
	}

	public String getTargetSubID() {
		return TargetSubID;
	}

	public void setTargetSubID(String targetSubID) {
		TargetSubID = targetSubID;
	}

	public long getSendingTime() {
		return SendingTime;
	}

	public void setSendingTime(long sendingTime) {
		SendingTime = sendingTime;
	}
}
