// Stand-in for the maker's FIX message library: the TestRequest message, answered by a Heartbeat with its TestReqID.
package se.fennevik.fix.messages;

public class TestRequest extends StandardHeader {

	private String TestReqID;

	public String getTestReqID() {
		return TestReqID;
	}

	public void setTestReqID(String testReqID) {
		TestReqID = testReqID;
	}
}
