package se.fennevik.cf.fms.service;

import java.util.HashMap;
import java.util.Map;

import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.fix.MessageClassification;
import se.fennevik.fix.messages.UserUpdateRequest;
import se.fennevik.fix.messages.enumeration.UpdateAction;
import se.fennevik.marketmodel.AccountStatus;
import se.fennevik.marketmodel.AuthenticationMethod;
import se.fennevik.marketmodel.FilterRight;
import se.fennevik.marketmodel.UserInfo;
import se.fennevik.marketmodel.builder.UserInfoBuilder;

/**
 * Wrapper of a user.
 */
public class UserInfoWrap extends MarketModelWrap {

    private UserInfo user;

    /**
     * The user is held as given, not copied.
     */
    public UserInfoWrap(UserInfo user) {
        this.user = user;
    }

    UserInfoWrap(se.fennevik.fix.messages.UserInfo msg, String channel) {
        super(channel);
        // Starts from an empty user that update then fills from the message.
        this.user = new UserInfo();
        update(msg);
    }

    /**
     * Copy the wrapped user.
     */
    public synchronized UserInfo copy() {
        // Hands out a separate UserInfo, so callers do not hold the instance guarded by this
        // wrap's lock.
        return new UserInfo(user);
    }
    
    /**
     * @return Access and revocation method.
     */
    public synchronized AuthenticationMethod getAuthenticationMethod() {
        return user.getAuthenticationMethod();
    }

    /**
     * @return Informative only state of user account.
     */
    public synchronized AccountStatus getAccountStatus() {
        return user.getAccountStatus();
    }

    /**
     * @return Organization Legal Entity Identifier.
     */
    public synchronized String getLei() {
        return user.getLei();
    }

    /**
     * @return Application visible name.
     */
    public synchronized String getName() {
        return user.getName();
    }

    /**
     * @return An organization id reference.
     */
    public synchronized String getOrg() {
        return user.getOrg();
    }

    /**
     * @return Authentication password/token for this user.
     */
    public synchronized String getPassword() {
        return user.getPassword();
    }

    /**
     * @return A monotonic change revision counter.
     */
    public synchronized int getRevision() {
        return user.getRevision();
    }

    /**
     * @return Max request rate (per second).
     */
    public synchronized int getThroughputLimit() {
        return user.getThroughputLimit();
    }

    /**
     * @return Max snapshot request rate (per second).
     */
    public synchronized int getSnapshotThroughputLimit() {
        return user.getSnapshotThroughputLimit();
    }

    /**
     * @return Reference to set of user rights mapped to their filter parameter.
     */
    public synchronized Map<MessageClassification, FilterRight> getRights() {
        // A new map each call, so callers may change it without touching the user; the FilterRight
        // values are the same objects.
        return new HashMap<MessageClassification, FilterRight>(user.getRights());
    }

    /**
     * @return Set of parameters for specifying narrowing factor for a request
     *         right, see UserRightRequest.FilterParameter..
     */
    public synchronized Map<MessageClassification, String> getFilterParameters() {
        // A new map each call, so callers may change it without touching the user.
        return new HashMap<MessageClassification, String>(user.getFilterParameters());
    }

    /**
     * @return An existing Organization Group id.
     */
    public synchronized String getOrgGroup() {
        return user.getOrgGroup();
    }

    /**
     * @return A unique id for this user..
     */
    public synchronized String getUser() {
        return user.getUser();
    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public synchronized String toString() {
        // Shows the name only, so the password never appears through toString.
        return getName();
    }

    synchronized UserUpdateRequest createUpdateRequest(UpdateOp action, String reqId) {
        // Maps the UpdateOp to the FIX UpdateAction by its integer key; action and its key must
        // not be null.
        return UserInfoBuilder.createUserUpdateRequest(user, UpdateAction.getUpdateActionByValue(action.key.intValue()), reqId);
    }

    synchronized void update(se.fennevik.fix.messages.UserInfo msg) {
        // The whole copy runs under the lock, so the synchronized getters see the user either
        // before or after an update, never part way.
        UserInfoBuilder.copy(msg, user);
    }

}
