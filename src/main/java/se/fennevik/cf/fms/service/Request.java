package se.fennevik.cf.fms.service;

import se.fennevik.cf.fms.common.FMSException;
import se.fennevik.fix.messages.StandardHeader;

/**
 * A request abstraction of the trader service message sender.
 */
public class Request {
	
	/**
	 * How the request id is generated.
	 *
	 */
	enum IdType {
		SESSION, 
		GROUP
	}
	
	/**
	 * Fixed at construction. Its scope comes from IdType.
	 */
	public final String id;
	private StandardHeader msg;
	private MessageSender sender;
	private boolean autoReply;
	private boolean delayReply;

	/**
	 * Create a request instance without a message.
	 * @param sender	assigned message sender handler
	 */
	Request(MessageSender sender) {
		this(null, sender);
	}
	
	/**
	 * Create a Request instance. 
	 * @param msg		message to be send to the PLS
	 * @param sender	assigned message sender handler
	 */
	Request(StandardHeader msg, MessageSender sender) {
		this (msg, sender, IdType.SESSION);
	}
	
	/**
	 * SESSION uses IdGenerator.generateSessionUnique(), GROUP uses
	 * IdGenerator.generateLANUnique().
	 */
	Request(StandardHeader msg, MessageSender sender, IdType type) {
		this.msg = msg;
		this.sender = sender;
		this.id = gen(type);
	}
	
	/**
	 * Set the message to be send to the PLS
	 * 
	 * @param aMsg message for the PLS
	 */
	void setMessage(StandardHeader aMsg) {
		msg = aMsg;
	}

	/**
	 * Send the request message to the PLS.
	 * 
	 * @param channel destination channel
	 * 
	 * @throws FMSException if sending fails
	 */
	public void send(String channel) throws FMSException {
		// This also throws for a request built without a message and never given one through
		// setMessage().
		if (msg == null)
			throw new NullPointerException("Cannot reuse request object!");

		sender.send(msg, channel);
		// Cleared only after sender.send() returns, so a second send throws. If sending throws,
		// the message is kept and the request can be sent again.
		msg = null;
	}
	
	private static String gen(IdType type) {
		return (type == IdType.SESSION ? IdGenerator.generateSessionUnique() : IdGenerator.generateLANUnique());
	}
	
	/**
	 * Explicitly reply the request. Only needed if the 
	 * {@link #confirmed(MarketModelWrap, String) confirmed()} 
	 * method has not handle the reply.
	 */
	public void reply(String channel) throws FMSException {}
	
	/** 
	 * Handle a more sophisticated confirmation procedure.
	 * 
	 * @return true if the request has to be confirmed immediately, false otherwise
	 */
	public boolean confirmed(MarketModelWrap response, String channel) {
		// By default every request is confirmed immediately.
		return true;
	}
	
	public void setAutoReply(boolean autoReply) {
		this.autoReply = autoReply;
	}
	
	public boolean getAutoReply() {
		return this.autoReply;
	}
	
	public boolean getDelayReply() {
		return this.delayReply;
	}
	
	public void setDelayReply(boolean delayReply) {
		this.delayReply = delayReply;
	}
}
