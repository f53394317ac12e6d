/*
 * Stable identity for a quote, independent of its changing quote ID and message IDs, usable as a
 * map key and serializable with saved quotes.
 */
package se.fennevik.cf.fms.service;

import java.io.Serializable;

public final class QuoteKey implements Serializable {

	private static final long serialVersionUID = 1L;

	/*
	 *  The QuoteKey is used to identify quotes independent of their quote identifiers.
	 */
	
	public static final QuoteKey DUMMY_QUOTE_KYE = new QuoteKey("dummy", true);
	
	private final String ident;
	/**
	 * Separates keys from generateNewQuoteKey from keys built by the public constructor; the same
	 * ident with different flags gives unequal keys.
	 */
	private final boolean generated;
	
	public QuoteKey(String ident) {
		this(ident, false);
	}

	private QuoteKey(String ident, boolean generated) {
		this.ident = ident;
		this.generated = generated;
	}
	
	public static QuoteKey generateNewQuoteKey() {
		return new QuoteKey(IdGenerator.generateSessionUnique(), true);
	}
	
	@Override
	public int hashCode() {
		// Hashes only ident, which stays consistent with equals because keys that are equal also
		// share the same ident.
		return ident.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof QuoteKey) {
			QuoteKey other = (QuoteKey) obj;
			return ident.equals(other.ident) && generated == other.generated;
		}
		return false;
	}
	
	@Override
	public String toString() {
		return ident;
	}
}
