/*
 * Aggregates several public channels behind one PublicChannel and relays their instrument, segment
 * and model-cleared events to this aggregator's own listeners. setChannels attaches a single inner
 * relay listener to every child and detaches it from the previous children, so each child event
 * reaches listenerList through one path. recreateChannels disconnects and closes the current
 * children, builds one PublicChannelImpl per configuration on the given connector, and installs
 * them through setChannels.
 */
package se.fennevik.cf.scs.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.List;

import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.cf.fms.service.ChannelConfig;
import se.fennevik.cf.fms.service.InstrumentWrap;
import se.fennevik.cf.fms.service.SegmentWrap;
import se.fennevik.cf.scs.Channel;
import se.fennevik.cf.scs.EventType;
import se.fennevik.cf.scs.PublicChannel;
import se.fennevik.cf.scs.PublicChannelListener;
import se.fennevik.cf.scs.SCSChannelConfig;

/**
 * Extends ChannelAggregator with PublicChannel interface
 * forwarding all instrument/segment updates received
 * to it's listeners.
 *
 */
public class PublicChannelAggregator extends ChannelAggregator implements PublicChannel {
    /**
     * The one relay instance registered on all children; keeping it in a field lets setChannels
     * remove exactly the instance it added.
     */
    final MyPublicChannelListener myPublicListener = new MyPublicChannelListener();

    PublicChannelAggregator(String channelID, String logDir) {
        super(channelID, logDir);
    }

    @Override
    public void addPublicChannelListener(PublicChannelListener tl) {
        // remove in case previously added,
        listenerList.remove(tl);
        // Removing first means a listener added twice stays in the list once and gets each event
        // once.
        listenerList.add(tl);
    }

    @Override
    public void removePublicChannelListener(PublicChannelListener tl) {
        listenerList.remove(tl);
    }

    /**
    * @return true if any of the aggregated channels is a segment channel
    */
    @Override
    public boolean isSegmentChannel() {
        // One segment child is enough to answer true; with no children the result is false. Each
        // child is cast to PublicChannel.
        for (Channel cs : getChannels()) {
            if (((PublicChannel)cs).isSegmentChannel()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Base Implementation - return true
     * @see Channel#isPublic
     */
    @Override
    public boolean isPublic() {
        return true;
    }

    /**
     * Synchronized so two rebuilds cannot interleave their close and replace steps. The old
     * children are closed here but still carry the relay until setChannels detaches it; an empty
     * config list leaves the aggregator with no channels.
     */
    synchronized void recreateChannels(List<SCSChannelConfig> pubConfigs, Connector con, String segmentChannelID) {
        // first close & remove all the old ones
        for (Channel c : getChannels()) {
            if (c.isConnected()) {
                c.disconnect();
            }
            // Only BaseChannelImpl children are closed; other channel types are just disconnected.
            if (c instanceof BaseChannelImpl) {
                ((BaseChannelImpl)c).close();
            }
        }
        Collection<PublicChannelImpl> newChannels = new ArrayList<>(pubConfigs.size());
        for (ChannelConfig cc: pubConfigs) {
            log.debug("Creating PublicChannelImpl for channel {}", cc.getId());
            String id = cc.getId();
            // Every new channel shares the same connector; only the id comes from the config.
            PublicChannelImpl pubCh = new PublicChannelImpl(id, con);
            newChannels.add(pubCh);
        }
        setChannels(newChannels);
    }

    @Override
    protected void setChannels(Collection<? extends Channel> channels) {
        for (Channel c : getChannels()) {
            ((PublicChannel)c).removePublicChannelListener(myPublicListener);
        }
        // Assert that channel is public
        for(Channel c : channels) {
            // All new channels are checked before super.setChannels, so a non-public one throws
            // before the inherited channel collection is replaced.
            if (!c.isPublic()) {
                throw new IllegalArgumentException("Channel " + c.getChannelID() + " passed to setChannels is not a public channel");
            }
        }

        super.setChannels(channels);

        // Attaching after super.setChannels pairs with the removal loop above: the next call finds
        // these same channels through getChannels and detaches the relay from them.
        for (Channel c : channels) {
            ((PublicChannel)c).addPublicChannelListener(myPublicListener);
        }
    }

    /**
     * Fans each child event out to every PublicChannelListener in listenerList, passing the
     * originating child channel, not the aggregator, as the source; entries of other EventListener
     * types are skipped.
     */
    class MyPublicChannelListener implements PublicChannelListener {
        int msgSequence = 0;

        public void instrumentReceived(PublicChannel channel, UpdateOp operation, InstrumentWrap instrument, EventType type, String prevParentSegmID) {
            for (EventListener l: listenerList) {
                if (! (l instanceof PublicChannelListener)) {
                    continue;
                }
                log.trace("fireInstrumentReceived to listener {} operation={}", l, operation);
                // Each call is wrapped so one failing listener is logged and the loop goes on to
                // the rest.
                try {
                    ((PublicChannelListener)l).instrumentReceived(channel, operation, instrument, type, prevParentSegmID);
                }
                catch(Exception e) {
                    Util.handleNotificationException(log, e, instrument, "instrumentReceived", operation, type, l);
                }
            }

        }

        public void segmentReceived(PublicChannel channel, UpdateOp operation, SegmentWrap segment, EventType type, int msgSequence, String prevParentSegmID) {
            for(EventListener l: listenerList) {
                if (! (l instanceof PublicChannelListener)) {
                    continue;
                }
                
                log.trace("fireSegmentReceived to listener {} operation={}", l, operation);
                try {
                    ((PublicChannelListener)l).segmentReceived(channel, operation, segment, type, msgSequence, prevParentSegmID);
                }
                catch (Exception e) {
                    Util.handleNotificationException(log, e, segment, "segmentReceived", operation, type, l);
                }
            }
        }
        
        public void modelCleared(PublicChannel channel) {
            for(EventListener l: listenerList) {
                if (! (l instanceof PublicChannelListener)) {
                    continue;
                }
                
                log.trace("fireModelCleared to listener {}", l);
                try {
                    ((PublicChannelListener)l).modelCleared(channel);
                }
                catch (Exception e) {
                    Util.handleNotificationException(log, e, "modelCleared", l);
                }
            }
        }
        
        /**
         * Names the relay by the aggregator's channel id wherever it is printed.
         */
        public String toString() {
            return channelID;
        }
    }            
}
