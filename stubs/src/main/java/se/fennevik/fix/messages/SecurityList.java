// Stand-in for the maker's FIX message library: the SecurityList message, one fragment of the instrument snapshot.
package se.fennevik.fix.messages;

import java.util.List;

import se.fennevik.fix.messages.enumeration.FixEnum;
import se.fennevik.fix.messages.enumeration.SecurityRequestResult;

public class SecurityList extends StandardHeader {

	private String SecurityReqID;
	private Integer SecurityRequestResult;
	private List<RelatedSym> RelatedSym;
	private Integer LastFragment;

	public String getSecurityReqID() {
		return SecurityReqID;
	}

	public void setSecurityReqID(String securityReqID) {
		SecurityReqID = securityReqID;
	}

	public SecurityRequestResult getSecurityRequestResult() {
		return FixEnum.byValue(SecurityRequestResult.class, SecurityRequestResult);
	}

	public void setSecurityRequestResult(SecurityRequestResult securityRequestResult) {
		SecurityRequestResult = FixEnum.valueOf(securityRequestResult);
	}

	public List<RelatedSym> getRelatedSym() {
		return RelatedSym;
	}

	public void setRelatedSym(List<RelatedSym> relatedSym) {
		RelatedSym = relatedSym;
	}

	public Integer getLastFragmentValue() {
		return LastFragment;
	}

	public void setLastFragmentValue(Integer lastFragment) {
		LastFragment = lastFragment;
	}
}
