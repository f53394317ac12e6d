// Stand-in for the maker's FIX message library: the segment with all its definitions, as the full market definition messages carry it.
package se.fennevik.fix.messages;

public abstract class FullMarket extends Market {

	private Integer Revision;

	public Integer getRevision() {
		return Revision;
	}

	public void setRevision(Integer revision) {
		Revision = revision;
	}
}
