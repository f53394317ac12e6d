/*
 * Maps channel names to lists of listeners. Lookups and removals can run while other threads add
 * listeners. A listener added twice is kept twice, and removing it takes away one entry only.
 */
package se.fennevik.cf.fms.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Internal container class 
 */
class ListenerMap<T> {
	
	private Map<String, List<T>> map = new ConcurrentHashMap<String,List<T>>();
	
	/**
	 * Returns null for a channel that has never had a listener, or that was removed.
	 */
	public List<T> get( String channel) {
		return map.get( channel);
	}
	
	public void add( Set<String> channels, T listener) {
		for ( String channel: channels) {
			add( channel, listener);
		}
	}
	
	/**
	 * Synchronized so two threads adding to a new channel cannot each create a list and lose one
	 * listener. Copy-on-write lists let callers iterate while listeners are added or removed.
	 */
	public synchronized void add( String channel, T listener) {
		List<T> listeners = map.get( channel);
		if ( listeners == null) {
			listeners = new CopyOnWriteArrayList<T>();
			map.put( channel, listeners);
		}
		listeners.add( listener);
	}

	/**
	 * Leaves an empty list in the map when the last listener goes, so get returns an empty list
	 * rather than null.
	 */
	public void remove( String channel, T listener) {
		List<T> listeners = map.get( channel);
		if ( listeners != null) {
			listeners.remove( listener);
		}
	}
	
	public void remove( String channel) {
		map.remove( channel);
	}
	
	public void clear() {
	    map.clear();
	}
	
}
