package se.fennevik.cf.fms.service;

import java.util.Set;

import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.fix.messages.TraderGroupUpdateRequest;
import se.fennevik.fix.messages.enumeration.UpdateAction;
import se.fennevik.marketmodel.TraderGroupInfo;
import se.fennevik.marketmodel.builder.TraderGroupInfoBuilder;

/**
 * Wrapper of a trader group.
 */
public class TraderGroupInfoWrap extends MarketModelWrap {

    private TraderGroupInfo group;

    /**
     * Holds the given group itself, not a copy, so changes made through the caller's reference
     * show through these getters.
     */
    public TraderGroupInfoWrap(TraderGroupInfo group) {
        this.group = group;
    }

    TraderGroupInfoWrap(se.fennevik.fix.messages.TraderGroupInfo msg, String channel) {
        super(channel);
        // Starts from an empty group that update then fills from the message.
        this.group = new TraderGroupInfo();
        update(msg);
    }

    /**
     * Copy the wrapped trader group.
     */
    public synchronized TraderGroupInfo copy() {
        // Hands out a separate TraderGroupInfo, so callers do not hold the instance guarded by
        // this wrap's lock.
        return new TraderGroupInfo(group);
    }
    
    /**
     * @return A unique id for this traderGroup.
     */
    public synchronized String getId() {
        return group.getId();
    }

    /**
     * @return An organization id reference.
     */
    public synchronized String getOrg() {
        return group.getOrg();
    }

    /**
     * @return A monotonic change revision counter.
     */
    public synchronized int getRevision() {
        return group.getRevision();
    }

    /**
     * @return An existing Trader Group id.
     */
    public synchronized String getTg() {
        return group.getTg();
    }

    /**
     * @return An existing Trader Group id.
     */
    public synchronized String getTggwId() {
        return group.getTggwId();
    }

    /**
     * @return All provider's trader groups.
     */
    public synchronized Set<String> getProviderTraderGroups() {
        // Returned as the group gives it, with no copy made here, unlike UserInfoWrap.getRights.
        return group.getProviderTraderGroups();
    }

    /**
     * @return All provider's trader groups.
     */
    public synchronized String getProviderTraderGroupsAsString() {
        return group.getProviderTraderGroupsAsString();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public synchronized String toString() {
        return getId();
    }

    synchronized TraderGroupUpdateRequest createUpdateRequest(UpdateOp action, String reqId) {
        // Maps the UpdateOp to the FIX UpdateAction by its integer key; action and its key must
        // not be null.
        return TraderGroupInfoBuilder.createTraderGroupUpdateRequest(group, UpdateAction.getUpdateActionByValue(action.key.intValue()), reqId);
    }

    synchronized void update(se.fennevik.fix.messages.TraderGroupInfo msg) {
        // The whole copy runs under the lock, so the synchronized getters see the group either
        // before or after an update, never part way.
        TraderGroupInfoBuilder.copy(msg, group);
    }

}
