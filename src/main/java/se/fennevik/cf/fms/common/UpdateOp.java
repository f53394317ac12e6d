/*
 * Update operations keyed by character code: ADD 65, MODIFY 77, DELETE 68 and REJECT 82, the same
 * values FIXLogger decodes.
 */
package se.fennevik.cf.fms.common;

import se.fennevik.cf.util.EnumMapper;

/**
 * FIX Update operations
 */
public enum UpdateOp implements EnumMapper.KeyEnum<Integer> {
	ADD('A'),
	MODIFY('M'),
	DELETE('D'),
	REJECT('R');
	
	public final Integer key;

	UpdateOp(int key) {
		this.key = key;
	}

	@Override
	public Integer getKey() {
		return key;
	}
}
