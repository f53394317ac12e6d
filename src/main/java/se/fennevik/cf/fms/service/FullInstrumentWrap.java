/*
 * Wraps a full instrument together with wrap-only data (whether it follows its market segment,
 * plus a segment description) and serializes every read and write on the wrap's lock. Getters
 * mostly copy or pass through values from the wrapped instrument. Older flag getters are worked
 * out from the instrument's trading rules with defaults. Package-level methods filter instruments
 * by phase, financial status and ISIN or symbol, and convert the instrument into FIX request
 * messages. update refreshes the instrument in place from an incoming FullSecurity.
 */
package se.fennevik.cf.fms.service;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import se.fennevik.fix.messages.FullSecurity;
import se.fennevik.fix.messages.FullSecurityDefinitionRequest;
import se.fennevik.fix.messages.SecurityExtraUpdateRequest;
import se.fennevik.fix.messages.SecurityStatusUpdateRequest;
import se.fennevik.marketmodel.CircuitBreaker;
import se.fennevik.marketmodel.DeaRule;
import se.fennevik.marketmodel.FinancialStatus;
import se.fennevik.marketmodel.FullInstrument;
import se.fennevik.marketmodel.InstrumentExtra;
import se.fennevik.marketmodel.LiquidityStatus;
import se.fennevik.marketmodel.MarketDataRule;
import se.fennevik.marketmodel.PreTradeControl;
import se.fennevik.marketmodel.SecurityIdSource;
import se.fennevik.marketmodel.TradeReportRule;
import se.fennevik.marketmodel.TradingPhase;
import se.fennevik.marketmodel.builder.SecurityBuilder;

public class FullInstrumentWrap extends InstrumentWrap {

	/**
	 * Always the same object as the inherited instrument field. It is kept with its full type so
	 * the getters need no cast, and both constructors set it that way.
	 */
	private FullInstrument fullInstrument;
    /**
     * Held only in the wrap and set through updateFollowsMarketSegment. update(FullSecurity) does
     * not touch it.
     */
    private boolean followsSegment;
    private String segmentDescription;
		
	public FullInstrumentWrap( FullInstrument fullInstrument) {
		super( fullInstrument);
		this.fullInstrument = fullInstrument;
	}

	/**
	 * Builds an empty FullInstrument and hands it to the superclass. It then reads it back through
	 * the cast and fills it from sec, so the wrap never shares the message's own objects.
	 */
	FullInstrumentWrap( FullSecurity sec, String channel) {
		super( new FullInstrument(), channel);
		fullInstrument = (FullInstrument) instrument;
		update( sec);
	}
	
	public synchronized FullInstrument copy() { 
		return new FullInstrument( fullInstrument); 
	}	
	
	public synchronized long getActivationTime() {
        return fullInstrument.getActivationTime();
    }
	
	/**
	 * Returns a new HashMap, so changes the caller makes do not reach the instrument.
	 */
	public synchronized  Map<FullInstrument.AttribType, String> getAttribs() {
        return new HashMap<>( fullInstrument.getAttribs());
    }
	
	public synchronized boolean getFollowsMarketSegment() {
		return followsSegment;
	}
	
	public synchronized Boolean hasBuyback() {
        return fullInstrument.hasBuyback();
    }

    @Deprecated
    public synchronized boolean getHiddenPreOpen() {
    	// True when TransparentPreOpen is absent from the rules with defaults applied, so an
    	// instrument with no such rule counts as hidden.
    	return !fullInstrument.getTradingRulesWithDefaults().getMarketDataRules().contains( MarketDataRule.TransparentPreOpen);
    }

	public synchronized boolean getCircuitBreakerEnabled() {
		return fullInstrument.getCircuitBreakerEnabled();
	}
	
	public synchronized CircuitBreaker getCircuitBreakerDynamic() {
        return fullInstrument.getCircuitBreakerDynamic();
    }	
	
	public synchronized CircuitBreaker getCircuitBreakerStatic() {
		return fullInstrument.getCircuitBreakerStatic();
	}
	
	public synchronized FullInstrument.PreTradeControlMode getPreTradeControlMode() {
		return fullInstrument.getPreTradeControlMode();
	}

    @Deprecated
    public synchronized String getAllowManualTrades() { 
        EnumSet<TradeReportRule> tradeReportRules = fullInstrument.getTradingRulesWithDefaults().getTradeReportRules();
        if (tradeReportRules.contains( TradeReportRule.OnlyNoDVC)) {
            return TradeReportRule.OnlyNoDVC.name();
        }
        if (tradeReportRules.contains( TradeReportRule.Allow)) {
            return TradeReportRule.Allow.name();
        }
        return "No";
    }

	public synchronized long getPreTradeControlMMPriceValidityPeriod() {
		return fullInstrument.getPreTradeControlMMPriceValidityPeriod();
	}
	
	public synchronized PreTradeControl getPreTradeControl() {
		return fullInstrument.getPreTradeControl();
	}

	public synchronized int getLargeInScaleThreshold() {
		return fullInstrument.getLargeInScaleThreshold();
	}

	public synchronized EnumSet<DeaRule> getDeaRules() {
		return fullInstrument.getDeaRules();
	}

    @Deprecated
    public synchronized boolean getDistributeEqPrice() {
        return fullInstrument.getTradingRulesWithDefaults().getMarketDataRules().contains( MarketDataRule.DistributeEqPrice);
    }

	public synchronized EnumSet<FinancialStatus> getFinancialStatus() {
		// EnumSet.copyOf hands the caller its own set, unlike getFinancialStatuses in the
		// superclass, which returns the status object's set itself.
		return EnumSet.copyOf( fullInstrument.getStatus().getFinancialStatus());
	}
	
	public synchronized String getFinancialStatusModifiedByTrdGrp() {
		return fullInstrument.getStatus().getFinancialStatusLastModifiedByTrdGrp();
	}

	public synchronized String getOrderBookRightsXml() {
		return fullInstrument.getOrderBookRightsXml();
	}
	
	public synchronized long getInactivationTime() {
		return fullInstrument.getInactivationTime();
	}
	
	public synchronized long getPublicationTime() {
		return fullInstrument.getPublicationTime();
	}
	
	public synchronized int getRevision() {
        return fullInstrument.getRevision();
    }

    public synchronized long getQuoteValidationTimeout() {
        return fullInstrument.getQuoteValidationTimeout();
    }

    public String getSegmentDescription() {
        return segmentDescription;
    }

    public String getSegmentSubTag() {
        return fullInstrument.getMarketSegmentSubTag();
    }
    
    public synchronized long getUnpublicationTime() {
    	return fullInstrument.getUnpublicationTime();
    }
    
    public synchronized boolean getGenerateStatistics() {
    	return fullInstrument.getStatus().getGenerateStatistics();
    }
	
	public synchronized boolean isActivated() {
		// Activation time is the window start and inactivation time the window end. A non-positive
		// inactivation time leaves the window open-ended.
		return currentTimeInRange( getActivationTime(), getInactivationTime());
	}
	
	public synchronized boolean isPublicated() {
		return currentTimeInRange( getPublicationTime(), getUnpublicationTime());
	}	

	synchronized void updateFollowsMarketSegment(boolean followsMarketSegment) {
		followsSegment = followsMarketSegment;
	}
	
	synchronized void updateFinancialStatusModifiedByTrdGrp(String trdGrp) {
		// Writes through the inherited instrument field, which is the same object as
		// fullInstrument.
		instrument.getStatus().setFinancialStatusLastModifiedByTrdGrp( trdGrp);
	}
	
	public synchronized void updateGenerateStatistics(boolean generateStatistics) {
		fullInstrument.getStatus().setGenerateStatistics( generateStatistics);
	}

    synchronized boolean matchPhase( TradingPhase filter) {
        // A null filter matches every phase. Otherwise the phase must be exactly the instrument's
        // current security state.
        return filter == null || filter == instrument.getStatus().getSecurityState();
    }
	
	synchronized boolean matchFinancialStatus( FinancialStatus financialStatus) {
		// A null status matches everything. Otherwise the copied financial-status set must contain
		// it.
		return financialStatus == null || getFinancialStatus().contains( financialStatus);
	}

    /**
     * Checks the ISIN and exchange symbol of the instrument argument, not of this wrap. Null or
     * empty text matches anything. The loop stops at the first id that WrapUtil.matchAttribute
     * accepts, so a match on the ISIN skips the symbol.
     */
    synchronized boolean matchISINOrSymbol( String isinOrSymbol, FullInstrumentWrap instrument, boolean exactMatch) {
        String[] search = new String[2];

        search[0] = instrument.getAltIds().get( SecurityIdSource.ISIN);
        search[1] = instrument.getAltIds().get( SecurityIdSource.EXCHANGE_SYMBOL);

        if( (isinOrSymbol == null) || (isinOrSymbol.isEmpty())){
            return true;
        }

        boolean result = false;
        for ( int i = 0; i < search.length; i++) {
            result = result || WrapUtil.matchAttribute( isinOrSymbol, search[i], exactMatch);

            if( result)
                break;

        }

        return result;
    }


	private boolean currentTimeInRange(long from, long to) {
		long now = System.currentTimeMillis();
		// A non-positive end means no upper limit. With from 1000, to 0 and now 5000 the result is
		// true. With to 4000 the result is false.
		return (from <= now && (to <= 0 || now <= to));
	}

	synchronized FullSecurityDefinitionRequest createDefinitionRequest() {
		FullSecurityDefinitionRequest msg = new FullSecurityDefinitionRequest();
		// Copies every field of the instrument into the new definition request. This is the
		// reverse direction of update.
		SecurityBuilder.copyToFullSecurity( fullInstrument, msg);
		return msg;
	}

	synchronized SecurityStatusUpdateRequest createStatusUpdateRequest(TradingPhase phase) {
		SecurityStatusUpdateRequest msg = new SecurityStatusUpdateRequest();
		// The phase argument is passed in place of the current security state, while the halt
		// reason is taken from the instrument's current status.
		SecurityBuilder.copyToSecurityStatus(fullInstrument.getStatus(), phase, fullInstrument.getStatus().getHaltReason(), msg);
		return msg;
	}

	synchronized SecurityExtraUpdateRequest createSecurityExtraUpdateRequest() {
		SecurityExtraUpdateRequest msg = new SecurityExtraUpdateRequest();
		SecurityBuilder.copyToSecurityExtraUpdateRequest(fullInstrument, msg);
		return msg;
	}

	synchronized void update( FullSecurity sec) {
		// Copies sec into the existing instrument in place, so the lock keeps readers from seeing
		// a half-applied update.
		SecurityBuilder.copyToFullInstrument( sec, fullInstrument, false);
	}

	synchronized void setSegmentDescription(String segmentDesc) {
		this.segmentDescription = segmentDesc;
	}

	public synchronized long getSpreadHistoryTime() {
		return fullInstrument.getSpreadHistoryTime();
	}

    public synchronized InstrumentExtra getExtra() {
        return fullInstrument.getExtra();
    }

    public synchronized LiquidityStatus getLiquidityStatus() {
        return fullInstrument.getLiquidityStatus();
    }

}
