/*
 * Order admin operations keyed by character code, so ACTIVATE is 65, CANCEL 67 and SUSPEND 83.
 */
package se.fennevik.cf.fms.common;

import se.fennevik.cf.util.EnumMapper;

/**
 * FIX Order Update operations
 */
public enum OrderUpdateOp implements EnumMapper.KeyEnum<Integer> {
	ACTIVATE('A'),
	CANCEL('C'),
	SUSPEND('S');

	public final Integer key;

	OrderUpdateOp(int key) {
		this.key = key;
	}

	@Override
	public Integer getKey() {
		return key;
	}
}
