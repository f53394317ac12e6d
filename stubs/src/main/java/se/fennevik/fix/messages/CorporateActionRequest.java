// Stand-in for the maker's FIX message library: the CorporateActionRequest message.
package se.fennevik.fix.messages;

public class CorporateActionRequest extends StandardHeader {

	private String CorpActionReqID;

	public String getCorpActionReqID() {
		return CorpActionReqID;
	}

	public void setCorpActionReqID(String corpActionReqID) {
		CorpActionReqID = corpActionReqID;
	}
}
