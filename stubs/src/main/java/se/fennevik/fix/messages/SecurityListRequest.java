// Stand-in for the maker's FIX message library: the SecurityListRequest message.
package se.fennevik.fix.messages;

public class SecurityListRequest extends StandardHeader {

	private String SecurityReqID;

	public String getSecurityReqID() {
		return SecurityReqID;
	}

	public void setSecurityReqID(String securityReqID) {
		SecurityReqID = securityReqID;
	}
}
