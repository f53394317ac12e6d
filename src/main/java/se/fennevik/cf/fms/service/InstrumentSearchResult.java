/*
 * Collects search hits in two separate lists, one for instruments whose text starts with the
 * search text and one for instruments that contain it. The getters return the live lists, not
 * copies.
 */
package se.fennevik.cf.fms.service;

import java.util.ArrayList;
import java.util.List;

public class InstrumentSearchResult {

	private List<InstrumentWrap> instrumentsStartingWithText = new ArrayList<>();
	private List<InstrumentWrap> instrumentsContainsText =  new ArrayList<>();
	
	public InstrumentSearchResult(){}
	
    public List<InstrumentWrap> getInstrumentsStartsWithText() {
		return instrumentsStartingWithText;
	}

	public void addInstrumentStartingWithText( InstrumentWrap instrument) {
		this.instrumentsStartingWithText.add( instrument);
	}

	public List<InstrumentWrap> getInstrumentsContainsText() {
		return instrumentsContainsText;
	}

	public void addInstrumentContainingText( InstrumentWrap instrument) {
		this.instrumentsContainsText.add( instrument);
	}

}
