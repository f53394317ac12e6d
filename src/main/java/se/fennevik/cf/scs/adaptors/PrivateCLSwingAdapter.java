/*
 * Forwards private channel events to a destination listener on the Swing event dispatch thread
 * through CLSwingAdapter.swingRun. These are trades, trade reports, orders, quotes and model
 * clears. Order and quote callbacks are also timed and trace-logged around the call.
 */
package se.fennevik.cf.scs.adaptors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.cf.fms.common.UpdateOp;
import se.fennevik.cf.fms.service.PrivateOrderWrap;
import se.fennevik.cf.fms.service.PrivateQuoteWrap;
import se.fennevik.cf.fms.service.PrivateTradeWrap;
import se.fennevik.cf.scs.EventType;
import se.fennevik.cf.scs.PrivateChannel;
import se.fennevik.cf.scs.PrivateChannelListener;

public class PrivateCLSwingAdapter implements PrivateChannelListener {
  final PrivateChannelListener dest;
  private static final Logger log = LoggerFactory.getLogger(PrivateCLSwingAdapter.class.getName());
  
  /**
   * A null destination is accepted; it fails with NullPointerException only when toString is
   * called or a callback runs.
   */
  public PrivateCLSwingAdapter(PrivateChannelListener dest) {
    this.dest = dest;
  }
  public String toString() {
    return "PrivateSwingAdapter-->"+dest.toString();
  }


  @Override
  public void tradeReceived(final PrivateChannel channel, final UpdateOp operation, final PrivateTradeWrap trade, final EventType eventType) {
    CLSwingAdapter.swingRun(()-> {
      dest.tradeReceived(channel, operation, trade, eventType);
      }
    );
  }

  @Override
  public void tradeReportReceived(final PrivateChannel channel, final UpdateOp operation, final PrivateTradeWrap trade, final EventType eventType) {
    CLSwingAdapter.swingRun(()-> {
        dest.tradeReportReceived(channel, operation, trade, eventType);
      }
    );
  }

  @Override
  public void orderReceived(final PrivateChannel channel, final UpdateOp operation, final PrivateOrderWrap order, final EventType eventType) {
    CLSwingAdapter.swingRun(()->{
      // Timing starts inside the runnable, so it measures only the destination's own run time, not
      // the time spent waiting in the event queue.
      long start = System.nanoTime();
      log.trace("Calling orderReceived on swingsafe listener " + dest);
      dest.orderReceived(channel, operation, order, eventType);
      long end = System.nanoTime();
      // Nanoseconds divided by 1000 give whole microseconds, e.g. 1,234,567 ns is logged as 1234.
      log.trace("Call returned ["+((end-start)/1000) + " microsecs] " + dest);
    });
  }

  
  @Override
  public void modelCleared(final PrivateChannel channel) {
    CLSwingAdapter.swingRun(()-> {
        dest.modelCleared(channel);
      }
    );
  }


  @Override
  public void quoteReceived(final PrivateChannel channel, final UpdateOp operation, final PrivateQuoteWrap quote, final EventType eventType) {
    CLSwingAdapter.swingRun(()-> {
        long start = System.nanoTime();
        log.trace("Calling quoteReceived on swingsafe listener " + dest);
        dest.quoteReceived(channel, operation, quote, eventType);
        long end = System.nanoTime();
        log.trace("Call returned ["+((end-start)/1000) + " microsecs] " + dest);
      }
    );
  }

}
