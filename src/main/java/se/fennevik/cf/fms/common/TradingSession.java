/*
 * Package-private, deprecated trading session codes keyed by the plain integers 1 and 6.
 */
package se.fennevik.cf.fms.common;

import se.fennevik.cf.util.EnumMapper;

@Deprecated
enum TradingSession implements EnumMapper.KeyEnum<Integer> {
	Day(1),
	AfterHours(6);

	private final Integer key;

	TradingSession(int key) {
		this.key = key;
	}

	@Override
	public Integer getKey() {
		return key;
	}

}
