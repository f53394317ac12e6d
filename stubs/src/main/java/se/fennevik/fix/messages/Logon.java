// Stand-in for the maker's FIX message library: the Logon message, sent by the client and answered by the server.
package se.fennevik.fix.messages;

/**
 * Plain holder; the flag and the two numbers are primitives, so when unset they read false and 0,
 * not null.
 */
public class Logon extends StandardHeader {

	private String Username;
	private String Password;
	private boolean ResetSeqNumFlag;
	private int HeartBtInt;
	private int NextExpectedMsgSeqNum;

	public String getUsername() {
		return Username;
	}

	public void setUsername(String username) {
		Username = username;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public boolean getResetSeqNumFlag() {
		return ResetSeqNumFlag;
	}

	public void setResetSeqNumFlag(boolean resetSeqNumFlag) {
		ResetSeqNumFlag = resetSeqNumFlag;
	}

	public int getHeartBtInt() {
		return HeartBtInt;
	}

	public void setHeartBtInt(int heartBtInt) {
		HeartBtInt = heartBtInt;
	}

	public int getNextExpectedMsgSeqNum() {
		return NextExpectedMsgSeqNum;
	}

	public void setNextExpectedMsgSeqNum(int nextExpectedMsgSeqNum) {
		NextExpectedMsgSeqNum = nextExpectedMsgSeqNum;
	}
}
