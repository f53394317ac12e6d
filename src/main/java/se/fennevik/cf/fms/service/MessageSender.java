/*
 * Routes outgoing messages to channels looked up by id, and sends test requests to one channel or
 * to each registered one. Channels live in a map keyed by their own id, and send throws an
 * FMSException naming this sender's class when the id is unknown.
 */
package se.fennevik.cf.fms.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.fennevik.cf.fms.common.FMSException;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.fix.messages.TestRequest;

public abstract class MessageSender {

	private Map<String, Channel> channelMap = new HashMap<String, Channel>();
	private String currentChannelId;

	protected MessageSender(List<Channel> channels) {
		setChannels(channels);
	}

	public final void setChannels(List<Channel> channels) {
		for (Channel channel : channels) {
			String id = channel.getId();
			// A later channel with an id already in the map replaces the earlier one.
			channelMap.put(id, channel);
			// The current channel is picked only from a one-channel list and only while none is
			// set; lists of two or more leave it unchanged.
			if (channels.size() == 1 && currentChannelId == null) {
				currentChannelId = id;
			}
		}
	}
	
	@Deprecated
	public String getCurrentChannelId() {
		return currentChannelId;
	}

	public void sendTestRequest() throws FMSException {
		// An FMSException from one channel ends the loop, so the remaining channels get no test
		// request.
		for (String channel : channelMap.keySet()) {
			sendTestRequest(channel);
		}
	}

	public void sendTestRequest(String channel) throws FMSException {
		TestRequest msg = new TestRequest();
		msg.setTestReqID(IdGenerator.generateSessionUnique());
		send(msg,channel);
	}
	
	
	protected void setCurrentChannelId(String id) {
		// An id not in the map is ignored and the previous current channel stays.
		if (channelMap.containsKey(id)) {  
			currentChannelId = id;
		}
	}

	void send(StandardHeader msg, String channelId) throws FMSException {
		Channel channel = channelMap.get(channelId);
		if (channel != null) {
			channel.send(msg);
		} else {
			throw new FMSException("Unknown channel '" + channelId + "' for sender type "
					+ getClass().getSimpleName(), null);
		}
	}
}
