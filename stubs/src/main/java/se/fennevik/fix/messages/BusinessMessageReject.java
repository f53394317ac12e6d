// Stand-in for the maker's FIX message library: the BusinessMessageReject message.
package se.fennevik.fix.messages;

/**
 * Plain holder of the reject fields; each getter returns what its setter stored, unchecked, so an
 * unset field reads null.
 */
public class BusinessMessageReject extends StandardHeader {

	private String BusinessRejectRefID;
	private Integer BusinessRejectReason;
	private String Text;

	public String getBusinessRejectRefID() {
		return BusinessRejectRefID;
	}

	public void setBusinessRejectRefID(String businessRejectRefID) {
		BusinessRejectRefID = businessRejectRefID;
	}

	public Integer getBusinessRejectReasonValue() {
		return BusinessRejectReason;
	}

	public void setBusinessRejectReasonValue(Integer businessRejectReason) {
		BusinessRejectReason = businessRejectReason;
	}

	public String getText() {
		return Text;
	}

	public void setText(String text) {
		Text = text;
	}
}
