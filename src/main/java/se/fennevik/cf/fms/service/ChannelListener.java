package se.fennevik.cf.fms.service;

import se.fennevik.cf.fms.common.DisconnectReason;

/**
 * Told about the connection of a channel, by channel id.
 */
public interface ChannelListener {

    /**
     * The channel is logged in.
     *
     * @param sessionStateLost true if the login was made with reset, so earlier session data is gone
     */
    void connected(String channel, boolean sessionStateLost);

    /**
     * The channel went offline.
     */
    void disconnected(String channel, DisconnectReason reason);

    /**
     * The model data of the channel was cleared, after a login with reset.
     */
    void modelClearedOn(String channel);
}
