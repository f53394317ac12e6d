// Stand-in for the maker's FIX message library: the Logout message, with the SessionStatus saying why.
package se.fennevik.fix.messages;

import se.fennevik.marketmodel.SessionLogoutStatus;

public class Logout extends StandardHeader {

	private SessionLogoutStatus SessionStatus;
	private String Text;

	public SessionLogoutStatus getSessionStatus() {
		return SessionStatus;
	}

	public void setSessionStatus(SessionLogoutStatus sessionStatus) {
		SessionStatus = sessionStatus;
	}

	public void setText(String text) {
		Text = text;
	}
}
