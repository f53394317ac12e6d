package se.fennevik.cf.fms.service;

import java.io.Serializable;

/**
 * Records the channel a wrapper's data came from; the no-argument constructor marks it as a
 * client-side copy. Both string methods default to toString.
 */
public abstract class MarketModelWrap implements Serializable {

    public static final String SOURCE_CLIENT_SIDE_COPY = "local";
    
    private final String sourceChannel;
    
    protected MarketModelWrap() {
        this( SOURCE_CLIENT_SIDE_COPY);
    }

    protected MarketModelWrap( String channel) {
        sourceChannel = channel;
    }

    public synchronized String getSourceChannel() {
        return sourceChannel;
    }
    
    /**
     * Returns a loggable string
     * @return loggable string
     */
    public synchronized String toLogString() {
        return toString();
    }
    
    /**
     * Returns a string to be used for presentation (in view layer)
     * @return string to present to user
     */
    public synchronized String toPresentationString() {
        return toString();
    }

}
