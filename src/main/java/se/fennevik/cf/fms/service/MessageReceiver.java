package se.fennevik.cf.fms.service;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.fix.messages.StandardHeader;

/**
 * Support for mapping from message types to message handlers in exchange model.
 * Each received message is delegated to the handler registered for its type.
 */
	abstract class MessageReceiver implements MessageListener {
	
	private static final Logger log = LoggerFactory.getLogger( MessageReceiver.class.getName());
	
    /**
     * Keyed on the exact runtime class, so a subclass message does not reach a handler registered
     * for its parent type.
     */
    private Map<Class<? extends StandardHeader>, MessageHandler<? extends StandardHeader>> map = new HashMap<>();
	
	protected ExchangeModel model;
	
	protected MessageReceiver( ExchangeModel exchangeModel) {
		model = exchangeModel;
	}
	
	/**
	 * The bounds tie each handler to its message class, which keeps the unchecked cast in delegate
	 * valid.
	 */
	protected final <M extends StandardHeader, H extends MessageHandler<M>> void add( Class<M> messageType, H handler) {
		map.put( messageType, handler);
	}	
	
	public void incoming( StandardHeader message, String channel) {
		delegate( message, channel);
	}
	
	@SuppressWarnings("unchecked")
	private <M extends StandardHeader, H extends MessageHandler<M>> void delegate( M message, String channel) {
		H messageHandler = (H) map.get( message.getClass());
		// Messages with no registered handler are dropped, logged only at trace level.
		if ( messageHandler != null) {
			messageHandler.received( message, channel);
		} else {
			if ( log.isTraceEnabled()) {
				log.trace( getClass().getSimpleName() + " got ignored type: " + message.getClass().getSimpleName());
			}
		}
	}	
	
	/**
	 * Handles messages of a single type
	 */
	protected interface MessageHandler<M> {
		void received( M message, String channel);
	}
	
	
}
