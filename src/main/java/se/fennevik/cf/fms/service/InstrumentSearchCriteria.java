/*
 * Holds the text and match-mode flags for an instrument search, plus a cancel flag that another
 * thread can set while the search runs. The flags are independent booleans, so any combination can
 * be set.
 */
package se.fennevik.cf.fms.service;

public class InstrumentSearchCriteria {

	private String searchText;
	private boolean searchByISIN;
	private boolean searchBySymbolStart;
	private boolean searchBySymbolContain;
	private boolean searchByInstrumentId;
	/**
	 * Volatile, so a cancel set by one thread is seen by the thread polling isSearchCancelled
	 * without further locking. Once set it is never cleared.
	 */
	private volatile boolean cancelSearch;
	
	public boolean isSearchCancelled() {
		return cancelSearch;
	}
	
	public void cancelSearch() {
		cancelSearch = true;
	}
	
    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }
	
    public boolean getSearchBySymbolStarts() {
        return searchBySymbolStart;
    }

    public void setSearchBySymbolStarts( boolean searchBySymbolStart) {
        this.searchBySymbolStart = searchBySymbolStart;
    }

    public boolean getSearchByInstrumentId() {
        return searchByInstrumentId;
    }

    public void setSearchByInstrumentId(boolean searchByInstrumentId) {
        this.searchByInstrumentId = searchByInstrumentId;
    }
    
    public boolean getSearchBySymbolContains() {
        return searchBySymbolContain;
    }

    public void setSearchBySymbolContains(boolean searchBySymbolContain) {
        this.searchBySymbolContain = searchBySymbolContain;
    }
    
    public boolean getSearchByISIN() {
        return searchByISIN;
    }

    public void setSearchByISIN(boolean searchByISIN) {
        this.searchByISIN = searchByISIN;
    }

}
