// Stand-in for the maker's FIX message library: the Heartbeat message, carrying the TestReqID it answers.
package se.fennevik.fix.messages;

public class Heartbeat extends StandardHeader {

	private String TestReqID;

	public void setTestReqID(String testReqID) {
		TestReqID = testReqID;
	}
}
