/*
 * Runs the surveillance connection on top of ExchangeService. It builds channels from the
 * configuration stored under KEY_NODE_SURVEILLANCE and routes their incoming messages to a
 * SurveillanceMessageReceiver that feeds the SurveillanceModel. Requests go out through a
 * SurveillanceMessageSender on the same channels. When the configuration is replaced, the old
 * channels and update listeners are torn down and the new ones are wired to the same receiver and
 * sender. Orders and quotes are cleared from the model before every save.
 */
package se.fennevik.cf.fms.service;

import java.io.File;
import java.util.List;
import java.util.Map;

import se.fennevik.cf.fms.common.FMSException;
import se.fennevik.fast.template.Templates;

public class SurveillanceService extends ExchangeService {

	/**
	 * This key is used both to read the channel configuration and, when preferences are updated,
	 * to write it back.
	 */
	public static final String KEY_NODE_SURVEILLANCE = "srv";

	private SurveillanceModel surveillanceModel;
	private List<ChannelConfig> surveillanceCfg;
	private List<Channel> surveillanceChannels;
	private SurveillanceMessageReceiver surveillanceReceiver;
	private SurveillanceMessageSender surveillanceSender;

	public SurveillanceService(String applicationNamespace, File storageDir, Templates fastTemplates, Map<String, Long> tidMapping) throws FMSException {
		// This constructor uses no vendor ID extra and the value 4096 for both the buffer size and
		// the buffer count.
		this(applicationNamespace, null, storageDir, 4096, 4096, fastTemplates, tidMapping);
	}

	public SurveillanceService(String applicationNamespace, String vendorIdExtra, File storageDir, int comBufSize, int comNumBuffers, Templates fastTemplates, Map<String, Long> tidMapping) throws FMSException {
		super(applicationNamespace, vendorIdExtra, true, storageDir, "surveillance", comBufSize, comNumBuffers, fastTemplates, tidMapping);
		// The cast matches createModel below, which returns a SurveillanceModel. After this,
		// surveillance-specific calls need no further cast.
		this.surveillanceModel = (SurveillanceModel) this.model;
		this.surveillanceCfg = getChannelConfig(KEY_NODE_SURVEILLANCE);
		this.surveillanceChannels = createChannels(surveillanceCfg, true);
		this.surveillanceReceiver = new SurveillanceMessageReceiver(surveillanceModel);
		registerMessageListener(surveillanceReceiver, surveillanceChannels);
		this.surveillanceSender = new SurveillanceMessageSender(surveillanceChannels);
		// Reset runs only when no saved model was restored, so a restored model keeps its
		// contents. cleanUpModel runs in both cases.
		if (!modelRestored)
			reset();
		cleanUpModel();
	}

	public boolean isSurveillanceChannel(String channel) {
		return scanConfig(surveillanceCfg, channel);
	}

	@Override
	public ChannelConfig getConfig(String channel) {
		return findConfig(surveillanceCfg, channel);
	}

	public List<ChannelConfig> getSurveillanceConfig() {
		return copyConfig(surveillanceCfg);
	}

	public void setSurveillanceChannels(List<ChannelConfig> cfg) throws FMSException {
		setSurveillanceChannels(cfg, true);
	}

	public boolean isIdenticalSurveillanceConfig(List<ChannelConfig> cfg) {
		return isIdentical(surveillanceCfg, cfg);
	}

	/**
	 * Re-reads the stored configuration and rebuilds the channels without writing the
	 * configuration back.
	 */
	@Deprecated
	public void reloadSurveillanceChannels() throws FMSException {
		setSurveillanceChannels(getChannelConfig(KEY_NODE_SURVEILLANCE), false);
	}

	public SurveillanceMessageSender getSurveillanceMessageSender() {
		return surveillanceSender;
	}

	/**
	 * Registers the listener on each channel that exists at the time of the call. Channels built
	 * later by setSurveillanceChannels do not get it, because that method removes all update
	 * listeners first.
	 */
	public void addSurveillanceUpdateListener(SurveillanceUpdateListener listener) {
		for (Channel ch : surveillanceChannels)
			addSurveillanceUpdateListener(ch.getId(), listener);
	}

	public void addSurveillanceUpdateListener(String channel, SurveillanceUpdateListener listener) {
		surveillanceReceiver.addUpdateListener(channel, listener);
	}
	
	public void removeSurveillanceUpdateListener(String channel, SurveillanceUpdateListener listener) {
		surveillanceReceiver.removeUpdateListener(channel, listener);
	}

	/*
	 * Returns the first connected channel, or an empty string if none is connected.
	 */
	public String getAnyConnectedChannel() {
		// The loop returns at the first element, so the iteration order of getConnectedIds decides
		// which channel is returned.
		for (String channel : getConnectedIds())
			return channel;
		return "";
	}

	@Override
	public SurveillanceModel getModel() {
		return surveillanceModel;
	}

	@Override
	protected ExchangeModel createModel() {
		return new SurveillanceModel();
	}

	@Override
	protected void saveModel() {
		// Orders and quotes are cleared on the model this service keeps using before the
		// superclass save runs. They are therefore neither saved nor kept afterwards.
		surveillanceModel.clearOrders();
		surveillanceModel.clearQuotes();
		super.saveModel();
	}

	/**
	 * Order matters here. The old channels are disposed of and the update listeners are removed
	 * before the field is replaced, and only then is the sender pointed at the new list and the
	 * receiver registered on it. With updatePrefs set to false the stored configuration is left
	 * untouched, which is the path the reload takes.
	 */
	private void setSurveillanceChannels(List<ChannelConfig> cfg, boolean updatePrefs) throws FMSException {
		disposeChannels(surveillanceChannels);
		surveillanceReceiver.removeUpdateListeners();
		surveillanceCfg = cfg;
		surveillanceChannels = createChannels(surveillanceCfg, false);
		surveillanceSender.setChannels(surveillanceChannels);
		removeMessageListeners(surveillanceChannels);
		registerMessageListener(surveillanceReceiver, surveillanceChannels);
		if (updatePrefs)
			setChannelConfig(surveillanceCfg, KEY_NODE_SURVEILLANCE);
		// The model is cleaned up after every channel change, just as it is at the end of the
		// constructor.
		cleanUpModel();
	}

}
