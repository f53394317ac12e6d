// Stand-in for the maker's FIX message library: the SecurityMassStatusRequest message.
package se.fennevik.fix.messages;

public class SecurityMassStatusRequest extends StandardHeader {

	private String SecurityStatusReqID;

	public String getSecurityStatusReqID() {
		return SecurityStatusReqID;
	}

	public void setSecurityStatusReqID(String securityStatusReqID) {
		SecurityStatusReqID = securityStatusReqID;
	}
}
