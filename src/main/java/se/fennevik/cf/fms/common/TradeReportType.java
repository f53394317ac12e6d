/*
 * Trade report types keyed by plain integers. No constant has 4 or 5, so the keys jump from 3 to
 * 6.
 */
package se.fennevik.cf.fms.common;

import se.fennevik.cf.util.EnumMapper;

public enum TradeReportType implements EnumMapper.KeyEnum<Integer>{
	SUBMIT(0),
	ALLEGED(1),
	ACCEPT(2),
	DECLINE(3),
	TRADE_REPORT_CANCEL(6);

	private final Integer key;

	TradeReportType(int key) {
		this.key = key;
	}

	@Override
	public Integer getKey() {
		return key;
		}
}
