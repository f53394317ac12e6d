// Stand-in for the maker's FIX message library: the OrderMassStatusRequest message.
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.FixEnum;
import se.fennevik.fix.messages.enumeration.MassStatusReqType;

public class OrderMassStatusRequest extends StandardHeader {

	private String MassStatusReqID;
	private Integer MassStatusReqType;

	public String getMassStatusReqID() {
		return MassStatusReqID;
	}

	public void setMassStatusReqID(String massStatusReqID) {
		MassStatusReqID = massStatusReqID;
	}

	public void setMassStatusReqType(MassStatusReqType massStatusReqType) {
		MassStatusReqType = FixEnum.valueOf(massStatusReqType);
	}
}
