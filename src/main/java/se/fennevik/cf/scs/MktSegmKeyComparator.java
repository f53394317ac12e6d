/*
 * Orders keys by market id and then by segment id, as plain string comparisons; DataModel's
 * binary-search insertion relies on this order.
 */
package se.fennevik.cf.scs;

import java.util.Comparator;

import se.fennevik.marketmodel.MktSegmKey;

public class MktSegmKeyComparator implements Comparator<MktSegmKey> {

    @Override
    public int compare(MktSegmKey w1, MktSegmKey w2) {
        int val = w1.getMarketId().compareTo(w2.getMarketId());
        if (val != 0) {
            return val;
        }
        return w1.getSegmentId().compareTo(w2.getSegmentId());
    }
   

}
