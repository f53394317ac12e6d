/*
 * Holds a market-model KillSwitch built from a FIX KillSwitch message, tagged with the channel
 * given to the superclass. The constructor fills it through update, and each later update replaces
 * the held reference outright, so nothing carries over from earlier messages.
 */
package se.fennevik.cf.fms.service.killSwitch;

import se.fennevik.cf.fms.service.MarketModelWrap;
import se.fennevik.marketmodel.KillSwitch;
import se.fennevik.marketmodel.builder.KillSwitchBuilder;

public class SurveillanceKillSwitchWrap extends MarketModelWrap {

	private static final long serialVersionUID = 1L;

	
	private KillSwitch killSwitch;

	public SurveillanceKillSwitchWrap(se.fennevik.fix.messages.KillSwitch message, String channel) {
		super(channel);
		update(message);
	}

	public void update(se.fennevik.fix.messages.KillSwitch message) {
		killSwitch = KillSwitchBuilder.copyFromFix(message);
	}

	public KillSwitch getKillSwitch() {
		return killSwitch;
	}

}
