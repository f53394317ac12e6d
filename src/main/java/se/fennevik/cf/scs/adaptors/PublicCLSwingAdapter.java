/*
 * Forwards public channel events for segments, instruments and model clears to a destination
 * listener on the Swing event dispatch thread, passing every argument through unchanged.
 */
package se.fennevik.cf.scs.adaptors;

import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.cf.fms.service.InstrumentWrap;
import se.fennevik.cf.fms.service.SegmentWrap;
import se.fennevik.cf.scs.EventType;
import se.fennevik.cf.scs.PublicChannel;
import se.fennevik.cf.scs.PublicChannelListener;

public class PublicCLSwingAdapter implements PublicChannelListener {
  private final PublicChannelListener dest;

  /**
   * A null destination is accepted; it fails with NullPointerException only at toString or when a
   * callback runs.
   */
  public PublicCLSwingAdapter(PublicChannelListener dest) {
    this.dest = dest;
  }

  @Override
  public String toString() {
    return "PublicSwingAdapter-->"+dest.toString();
  }

  @Override
  public void segmentReceived(final PublicChannel channel, final UpdateOp operation, final SegmentWrap segment, final EventType type, final int msgSequence, final String prevParentSegmID) {
    // Arguments are captured when the call is queued: msgSequence is a copied int, while the
    // segment is the same object the caller holds, read when the queued call runs.
    CLSwingAdapter.swingRun(()-> {
        dest.segmentReceived(channel, operation, segment, type, msgSequence, prevParentSegmID);
      }
    );
  }

  @Override
  public void instrumentReceived(final PublicChannel channel, final UpdateOp operation, final InstrumentWrap instrument, final EventType type, final String prevParentSegmentID) {
    CLSwingAdapter.swingRun(()-> {
        dest.instrumentReceived(channel, operation, instrument, type, prevParentSegmentID);
      }
    );
  }

  @Override
  public void modelCleared(final PublicChannel channel) {
    CLSwingAdapter.swingRun(()-> {
        dest.modelCleared(channel);
      }
    );
  }

}
