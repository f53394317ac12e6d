// Stand-in for the maker's FIX message library: the instrument fields shared by the security definition messages.
package se.fennevik.fix.messages;

import java.util.List;

public abstract class Security extends StandardHeader {

	private String SecurityID;
	private List<MarketSegment> MarketSegments;
	private String Symbol;
	private String SecurityAltID;
	private Integer SecurityAltIDSource;
	private String SecurityXML;
	private String Currency;
	private Long RoundLot;
	private Integer MinTradeVol;

	public String getSecurityID() {
		return SecurityID;
	}

	public void setSecurityID(String securityID) {
		SecurityID = securityID;
	}

	public List<MarketSegment> getMarketSegments() {
		return MarketSegments;
	}

	public void setMarketSegments(List<MarketSegment> marketSegments) {
		MarketSegments = marketSegments;
	}

	public String getSymbol() {
		return Symbol;
	}

	public void setSymbol(String symbol) {
		Symbol = symbol;
	}

	public String getSecurityAltID() {
		return SecurityAltID;
	}

	public void setSecurityAltID(String securityAltID) {
		SecurityAltID = securityAltID;
	}

	public Integer getSecurityAltIDSourceValue() {
		return SecurityAltIDSource;
	}

	public void setSecurityAltIDSourceValue(Integer securityAltIDSource) {
		SecurityAltIDSource = securityAltIDSource;
	}

	public String getSecurityXML() {
		return SecurityXML;
	}

	public String getCurrency() {
		return Currency;
	}

	public void setCurrency(String currency) {
		Currency = currency;
	}

	public Long getRoundLot() {
		return RoundLot;
	}

	public void setRoundLot(Long roundLot) {
		RoundLot = roundLot;
	}

	public Integer getMinTradeVol() {
		return MinTradeVol;
	}

	public void setMinTradeVol(Integer minTradeVol) {
		MinTradeVol = minTradeVol;
	}
}
