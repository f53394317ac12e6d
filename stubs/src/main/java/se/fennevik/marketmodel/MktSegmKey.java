// Stand-in for the maker's market model library: the key of a market segment (market id and segment id).
package se.fennevik.marketmodel;

import java.io.Serializable;
import java.util.Objects;

public class MktSegmKey implements Serializable {

	private final String marketId;
	private final String segmentId;

	public MktSegmKey(String marketId, String segmentId) {
		this.marketId = marketId;
		this.segmentId = segmentId;
	}

	public String getMarketId() {
		return marketId;
	}

	public String getSegmentId() {
		return segmentId;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MktSegmKey)) {
			return false;
		}
		MktSegmKey k = (MktSegmKey) o;
		return Objects.equals(marketId, k.marketId) && Objects.equals(segmentId, k.segmentId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(marketId, segmentId);
	}
}
