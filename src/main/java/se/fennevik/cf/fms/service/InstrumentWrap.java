/*
 * Wraps a market-model instrument so that access to it is serialized on the wrap's lock, and
 * records which channel it came from. Getters copy collections or pass values through, and older
 * flag getters are worked out from trading rules with defaults. The match methods filter by
 * alternative ids or by XML content. The update methods copy incoming security or status messages
 * into the instrument in place. prevParent, prevMkt, reserveOrderMinValue and the user-defined
 * financial status live only in the wrap.
 */
package se.fennevik.cf.fms.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

import se.fennevik.cf.scs.UserSecurityFinancialStatus;
import se.fennevik.cf.util.CFException;
import se.fennevik.cf.util.DOMUtil;
import se.fennevik.fix.messages.Security;
import se.fennevik.fix.messages.SecurityStat;
import se.fennevik.marketmodel.CorporateActionStatus;
import se.fennevik.marketmodel.FinancialStatus;
import se.fennevik.marketmodel.HaltReason;
import se.fennevik.marketmodel.Instrument;
import se.fennevik.marketmodel.MarketDataRule;
import se.fennevik.marketmodel.PartyRule;
import se.fennevik.marketmodel.PriceType;
import se.fennevik.marketmodel.SecurityIdSource;
import se.fennevik.marketmodel.TickRule;
import se.fennevik.marketmodel.TradingPhase;
import se.fennevik.marketmodel.TradingRules;
import se.fennevik.marketmodel.builder.PriceQtyUtil;
import se.fennevik.marketmodel.builder.SecurityBuilder;

public class InstrumentWrap extends MarketModelWrap implements OrderBookIdProvider {

	/**
	 * Final, so a wrap keeps wrapping the same instrument object. Updates change its contents
	 * rather than replacing it.
	 */
	protected final Instrument instrument;
	protected String prevParent;
	protected String prevMkt;
	/**
	 * Starts at zero, not null. It is set only through setMinReserveOrderValue and is not filled
	 * from incoming messages.
	 */
	private BigDecimal reserveOrderMinValue = BigDecimal.ZERO;
	private UserSecurityFinancialStatus financialStatusDefinedByUser;
	
	public InstrumentWrap( Instrument instrument) {
		this.instrument = instrument;
	}
	
	protected InstrumentWrap( Instrument instrument, String channel) {
		super( channel);
		this.instrument = instrument;
	}
	
	/**
	 * Starts from an empty Instrument and copies sec into it, so the wrap owns its instrument.
	 */
	InstrumentWrap( Security sec, String channel) {
		this( new Instrument(), channel);
		update(sec);
	}
	
	public synchronized TradingRulesWrap getTradingRulesWrapWithDefaults() {
		// A new TradingRulesWrap is built on every call and tagged with this wrap's source
		// channel.
		return new TradingRulesWrap( instrument.getTradingRulesWithDefaults(), getSourceChannel());
	}
	
	public synchronized TradingRulesWrap getTradingRulesWrap() {
		return new TradingRulesWrap( instrument.getTradingRules(), getSourceChannel());
	}
	
	public synchronized String getPrevParent() {
		return prevParent;
	}
	
	public synchronized void setPrevParent( String id) {
		prevParent = id;
	}
	
	public synchronized String getPrevMarket() {
		return prevMkt;
	}
	
	public synchronized void setPrevMarket( String id) {
		prevMkt = id;
	}

    public synchronized Instrument copy() {
		return new Instrument( instrument);
	}
	
    public synchronized Map<SecurityIdSource, String> getAltIds() {
        // Returns a new HashMap. matchAltIDs iterates this copy rather than the instrument's own
        // map.
        return new HashMap<>( instrument.getAltIds());
    }

    public synchronized String getAltId( SecurityIdSource key) {
        Map<SecurityIdSource, String> altIds = instrument.getAltIds();
        // Guards against a null id map and gives null for an absent key.
        return altIds != null ? altIds.get( key) : null;
    }
	
    public synchronized EnumSet<CorporateActionStatus> getCorporateActions() {
        return EnumSet.copyOf( instrument.getStatus().getCorporateActions());
    }

    public synchronized HaltReason getHaltReason() {
        return instrument.getStatus().getHaltReason();
    }

	public synchronized String getId() {
		return instrument.getId();
	}
	
	@Deprecated
    public synchronized String getInstrRegistry() {
        return instrument.getInstrRegistry();
    }

    public synchronized String getMarketId() {
		return instrument.getMarketId();
	}
	
	public synchronized String getMarketSegmentId() {
		return instrument.getMarketSegmentId();
	}
	
    @Deprecated
    public synchronized long getRoundLotSize() {
        return instrument.getRoundLotSize();
    }
    
    @Deprecated
	public synchronized int getMinTradeVolume() {
		return instrument.getMinTradeVolume();
	}
    
	public synchronized BigDecimal getMinReserveOrderEuroValue() {
        Long v = instrument.getTradingRulesWithDefaults().getMinReserveOrderEuroValue();
        // Null when no minimum euro value is set. Otherwise the stored long goes through
        // PriceQtyUtil.priceToFix and is rounded to three decimals, half up.
        return v == null ? null : PriceQtyUtil.priceToFix( v.longValue()).setScale( 3, RoundingMode.HALF_UP);
    }
	
	public synchronized BigDecimal getMinReserveOrderValue() {
		return reserveOrderMinValue;
	}
	
	public synchronized void setMinReserveOrderValue( BigDecimal reserveOrderMinValue) {
		this.reserveOrderMinValue = reserveOrderMinValue;
	}
	
    @Deprecated
	public synchronized boolean getAllowMarketOrder() {
		return instrument.getAllowMarketOrder();
	}
	
    @Deprecated
	public synchronized boolean getAllowReserveOrder() {
		return instrument.getAllowReserveOrder();
	}
	
    @Deprecated
	public synchronized boolean getOrderProtection() {
		return instrument.getOrderProtection();
	}
	
    @Deprecated
    public synchronized PriceType getPriceType() {
        return instrument.getPriceType();
    }
    
    @Deprecated
    public synchronized boolean getCounterpartiesVisibility() {
        return instrument.getTradingRulesWithDefaults().getMarketDataRules().contains( MarketDataRule.RevealCounterparty);
    }
    
    @Deprecated
    public synchronized boolean getPartyIDRequired() {
        EnumSet<PartyRule> partyRules = instrument.getTradingRulesWithDefaults().getPartyRules();
        // All three party rules must be present. Having only one or two still gives false.
        EnumSet<PartyRule> partyIdRequired = EnumSet.of( PartyRule.ExecutingTrader, PartyRule.ClientIDOrder, PartyRule.NoClientIDQuote);
        return partyRules.containsAll( partyIdRequired);
    }

	public synchronized TradingPhase getSecurityState() {
		return instrument.getStatus().getSecurityState();
	}
	
	public synchronized EnumSet<FinancialStatus> getFinancialStatuses() {
		 return instrument.getStatus().getFinancialStatus();
	}

    @Deprecated
    public synchronized List<TickRule> getTickRules() {
        return new ArrayList<>( instrument.getTickRules());
    }

    @Deprecated
    public synchronized String getTradedCurrency() {
        return instrument.getTradedCurrency();
    }

	public synchronized String getXML() {
		return instrument.getXML();
	}
	
	public synchronized boolean isDueToRelated() { 
        return instrument.getStatus().isDueToRelated(); 
    }
	
	public synchronized boolean isInViewOfCommon() { 
        return instrument.getStatus().isInViewOfCommon(); 
    }
	
	/**
	 * Not synchronized, unlike most accessors here, and not filled from incoming messages.
	 */
	public UserSecurityFinancialStatus getFinancialStatusDefinedByUser() {
		return financialStatusDefinedByUser;
	}
	
	public void setFinancialStatusDefinedByUser( UserSecurityFinancialStatus financialStatusDefinedByUser) {
		this.financialStatusDefinedByUser = financialStatusDefinedByUser;
	}

	@Override
    public synchronized String toString() {
        return instrument.getId();
    }

    @Override
    public synchronized String toLogString() {
        String es = getAltId( SecurityIdSource.EXCHANGE_SYMBOL);
        // Appends ": " and the exchange symbol only when the symbol is non-null and non-empty.
        // Otherwise the log string is just the id.
        return instrument.getId() + (es != null && es.length() > 0 ? ": " + es : "");
    }

    @Override
    public synchronized String toPresentationString() {
        return getAltId( SecurityIdSource.EXCHANGE_SYMBOL);
    }
	
    synchronized boolean matchAltIDs( SecurityIdSource filterKey, String filterValue) {
        return matchAltIDs( filterKey, filterValue, false);
    }

    synchronized boolean matchAltIDs( SecurityIdSource filterKey, String filterValue, boolean exactMatch) {
        // A null or whitespace-only filter matches every instrument. A null filterKey lets the
        // value match any id source, not just one.
        if (filterValue != null && filterValue.trim().length() > 0) {
            Map<SecurityIdSource, String> target = getAltIds();
            for (SecurityIdSource targetKey : target.keySet()) {
                String targetValue = target.get( targetKey);
                if (filterKey == null || filterKey == targetKey) {
                    if (WrapUtil.matchAttribute( filterValue, targetValue, exactMatch)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return true;
        }
    }
	
	 /**
	  * A blank filter value matches everything. The value is trimmed and lower-cased before use.
	  */
	 synchronized boolean matchXML(String filterKey, String filterValue, boolean allSubcontent) {
	        if (filterValue == null || filterValue.trim().length() == 0) {
	            return true;
	        }
	        String modVal = filterValue.trim().toLowerCase();

	        String xml = getXML();

	        if (filterKey != null) {
	            try {
	                // With a key, the XML is parsed and the node named by the key is searched. A
	                // parse failure is printed to standard error and counts as no match.
	                Document doc = DOMUtil.create( xml);

	                if (!DOMUtil.findSubnode( doc, filterKey, modVal, allSubcontent)) {
	                    return false;
	                }
	            } catch (CFException e) {
	                System.err.println("Failed to load xml doc. Cannot search for filter matches on instr: " + getId() + ". Reason: " + e);
	                return false;
	            }
	        } else {
	            // Without a key, this is a case-insensitive substring test on the raw XML text.
	            if (!xml.toLowerCase().contains( modVal))
	                return false;
	        }
	        return true;
	    }

    synchronized void update( Security sec) {
        // Copies sec into the existing instrument in place. This constructor and
        // FullInstrumentWrap pass different values for the last flag.
        SecurityBuilder.copyToInstrument( sec, instrument, true);
    }

    public synchronized void updateTradingRuleDefaults( TradingRules defaults) {
        instrument.setTradingRulesDefaults( defaults);
    }

    synchronized void updateStatus( SecurityStat msg) {
        // Only the status part is overwritten. Identifiers and trading rules stay as they are.
        SecurityBuilder.copyToInstrumentStatus( msg, instrument.getStatus());
    }

	@Override
    public String getOrderBookId() {
        return getId();
    }

}
