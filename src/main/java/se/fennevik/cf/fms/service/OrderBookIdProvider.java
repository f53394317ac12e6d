/*
 * Declares a single method that returns an order book id string.
 */
package se.fennevik.cf.fms.service;

public interface OrderBookIdProvider {

	public String getOrderBookId();
	
}
