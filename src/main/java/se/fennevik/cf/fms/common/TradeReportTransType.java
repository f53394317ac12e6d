/*
 * Trade report transaction types keyed by the plain integers 0 to 5, not by character codes like
 * the enums beside it.
 */
package se.fennevik.cf.fms.common;

import se.fennevik.cf.util.EnumMapper;

public enum TradeReportTransType implements EnumMapper.KeyEnum<Integer>{
	NEW(0),
	CANCEL(1),
	REPLACE(2),
	RELEASE(3),
	REVERSE(4),
	CANCEL_BACK_OUT(5);

	private final Integer key;

	TradeReportTransType(int key) {
		this.key = key;
	}

	@Override
	public Integer getKey() {
		return key;
	}
}
