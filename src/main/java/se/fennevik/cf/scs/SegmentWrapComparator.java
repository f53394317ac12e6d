/*
 * Orders segment wraps by market id, then by segment id within the same market, using each id's
 * natural compareTo.
 */
package se.fennevik.cf.scs;

import java.util.Comparator;

import se.fennevik.cf.fms.service.SegmentWrap;

public class SegmentWrapComparator implements  Comparator<SegmentWrap> {

  @Override
  public int compare(SegmentWrap w1, SegmentWrap w2) {
    int val = w1.getMarketId().compareTo(w2.getMarketId());
    if(val!=0) {
      return val;
    } else {
      return w1.getSegmentId().compareTo(w2.getSegmentId());
    }
  }

}
