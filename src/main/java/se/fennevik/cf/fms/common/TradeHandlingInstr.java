/*
 * Trade handling instructions keyed by character code, so TradeConfirmation is 48, TwoPartyReport
 * 49 and OnePartyReportForPassThrough 51.
 */
package se.fennevik.cf.fms.common;

import se.fennevik.cf.util.EnumMapper;

public enum TradeHandlingInstr implements EnumMapper.KeyEnum<Integer>{
	TradeConfirmation('0'),
	TwoPartyReport('1'),
	OnePartyReportForPassThrough('3');

	private final Integer key;

	TradeHandlingInstr(int key) {
		this.key = key;
	}

	@Override
	public Integer getKey() {
		return key;
	}

}
