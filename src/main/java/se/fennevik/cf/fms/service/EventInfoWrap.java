/*
 * Wraps a market-model TradingSessionEventInfo behind synchronized accessors, so reads,
 * whole-object updates and snapshots of the held event do not interleave. It can be filled from a
 * FIX TradingSessionEventInfo through the builder, kept current with later FIX updates, and turned
 * back into a FIX update request for a given operation.
 */
package se.fennevik.cf.fms.service;

import java.util.Comparator;

import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.fix.messages.TradingSessionEventUpdateRequest;
import se.fennevik.fix.messages.enumeration.UpdateAction;
import se.fennevik.marketmodel.HaltReason;
import se.fennevik.marketmodel.TradingPhase;
import se.fennevik.marketmodel.TradingSessionEventInfo;
import se.fennevik.marketmodel.builder.TradingSessionEventInfoBuilder;

public class EventInfoWrap extends MarketModelWrap
{
    private TradingSessionEventInfo info;

    /**
     * Keeps the given instance itself, so changes the caller makes to it afterwards show through
     * this wrap.
     */
    public EventInfoWrap(TradingSessionEventInfo eventInfo)
    {
        this.info = eventInfo;
    }

    EventInfoWrap(se.fennevik.fix.messages.TradingSessionEventInfo fixInfo, final String channel)
    {
        super(channel);
        // Starts from an empty event and fills it from the FIX message through the same path used
        // by later updates.
        this.info = new TradingSessionEventInfo();
        update(fixInfo);
    }

    public synchronized TradingSessionEventInfo copy()
    {
        // Returns a new TradingSessionEventInfo built from the held one, so the caller never gets
        // the wrapped instance.
        return new TradingSessionEventInfo(info);
    }

    public synchronized long getDate()
    {
        return this.info.getDate();
    }

    public synchronized String getId()
    {
        return this.info.getId();
    }

    public synchronized String getMarketId()
    {
        return this.info.getMarketId();
    }

    public synchronized String getMarketSegmentId()
    {
        return this.info.getMarketSegmentId();
    }

    public synchronized String getMarketSegmentSubTag()
    {
        return this.info.getMarketSegmentSubTag();
    }

    public synchronized int getRevision()
    {
        return this.info.getRevision();
    }

    public synchronized TradingPhase getTradingPhase()
    {
        return this.info.getTradingPhase();
    }

    public synchronized TradingSessionEventInfo.ProtectionModeAction getProtectionModeAction()
    {
        return this.info.getProtectionModeAction();
    }

    public synchronized HaltReason getHaltReason()
    {
        return this.info.getHaltReason();
    }

    @Override
    public synchronized String toString()
    {
        return info.getId();
    }

    public static Comparator<EventInfoWrap> getTimeComparator()
    {
        // Orders events by ascending date. Long.compare avoids the overflow that subtracting two
        // long dates and narrowing the result to int could cause.
        return (lhs, rhs) -> Long.compare(lhs.getDate(), rhs.getDate());
    }

    synchronized TradingSessionEventUpdateRequest createUpdateRequest(final UpdateOp op, final String reqId)
    {
        // The op's numeric key selects the FIX UpdateAction by value, for example a key of 1
        // selects the action whose value is 1.
        return TradingSessionEventInfoBuilder.createTradingSessionEventUpdateRequest(info, UpdateAction.getUpdateActionByValue(op.key.intValue()), reqId);
    }

    synchronized void update(final se.fennevik.fix.messages.TradingSessionEventInfo fixInfo)
    {
        // Copies the FIX fields into the existing object under this wrap's lock, so a concurrent
        // synchronized getter sees the event either before or after the whole copy.
        TradingSessionEventInfoBuilder.copy(fixInfo, this.info);
    }
}
