package se.fennevik.cf.fms.service;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import se.fennevik.cf.fms.common.UpdateOp;

/**
 * Utility functions for wrap-related classes.
 */
public class WrapUtil {

	public static final String DUMMY_ID = "1";

	/**
	 * Sorts given collection of wraps by their string representation
	 * 
	 * @param wraps
	 */
	public static void sort(List<? extends MarketModelWrap> wraps) {
		// Sorts the given list in place, so the list must be modifiable. The order depends only on
		// toString(), so changing a wrap's toString() changes the sort order.
		Collections.sort(wraps, new WrapComparator());
	}

	/**
	 * Compares {@link MarketModelWrap} by string representation
	 * 
	 */
	public static class WrapComparator implements Comparator<MarketModelWrap> {
		@Override
		public int compare(MarketModelWrap lhs, MarketModelWrap rhs) {
			return lhs.toString().compareTo(rhs.toString());
		}
	}

	/**
	 * Utility callback interface for updating wraps.
	 */
	public interface WrapUpdater<W,M> {

		/**
		 * Updates a pre-existing wrap with state from the given message.
		 * @param wrap The wrap to be updated.
		 * @param fixMessage The message including the new state.
		 */
		void update(W wrap, M fixMessage);

		/**
		 * Creates a brand new wrap from the given message.
		 * @param fixMessage
		 * @param channelName
		 * @return The newly created wrap.
		 */
		W create(M fixMessage, String channelName);

	}

	static boolean matchAttribute(Boolean filter, boolean attribute) {
		// A null filter matches any attribute. Otherwise the flag must equal the attribute.
		return filter == null || filter.booleanValue() == attribute;
	}

	static boolean matchAttribute(Enum<?> filter, Enum<?> attribute) {
		// Enum constants are singletons, so identity comparison is equality. A null filter matches
		// any attribute.
		return (filter == null) || (filter == attribute);
	}

	// defaults to softsearch matching
	static boolean matchAttribute(String filter, String attribute) {
		return matchAttribute(filter, attribute, false);
	}

	/**
	 * The filter is a comma-separated, case-insensitive list, and any one term that matches is
	 * enough. A blank filter matches everything. A null attribute matches nothing. Example: filter
	 * "Ab, x" matches "cAB" in soft mode, but exact mode needs "ab" or "x". Empty terms, as in
	 * "a,,b", are skipped.
	 */
	static boolean matchAttribute(String filter, String attribute, boolean exactMatch) {
		if (filter == null || filter.trim().length() == 0) {
			return true;
		}
		if (attribute != null) {
			String lowercaseAttribute = attribute.toLowerCase();
			String[] filters = filter.trim().toLowerCase().split(",");
			for (String s : filters) {
				String f = s.trim();
				if (exactMatch) {
					if (f.length() > 0) {
						if (lowercaseAttribute.equals(f)) {
							return true;
						}
					}
				} else {
					if (f.length() > 0) {
						if (lowercaseAttribute.contains(f)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Generic update used by wraps. Updates the wrap in the provided hashmap and
	 * returns the updated wrap.
	 * 
	 * @see WrapUpdater
	 * 
	 * @param fixMessage
	 *            The message to use when updating.
	 * @param updateOp
	 *            Type of update.
	 * @param destination
	 *            Map to modify.
	 * @param key
	 *            Key to modify in map.
	 * @param wrapUpdate
	 *            Callback.
	 * @param <W>
	 *            Wrap type.
	 * @param <M>
	 *            Message type.
	 */
	static <W, M> W update(M fixMessage, UpdateOp updateOp, Map<String, W> destination, String key,
			WrapUpdater<W, M> wrapUpdate, String channelName) {
		// An existing wrap is updated in place for ADD or MODIFY. For DELETE it is removed and
		// still returned. A missing key is created only for ADD. Otherwise null is returned and
		// the map is untouched.
		W wrap = destination.get(key);
		if (wrap != null) { // an already existing wrap
			if (updateOp == UpdateOp.ADD || updateOp == UpdateOp.MODIFY) {
				wrapUpdate.update(wrap, fixMessage);
			}
			if (updateOp == UpdateOp.DELETE) {
				destination.remove(key);
			}
		} else if (updateOp == UpdateOp.ADD) { // add a new wrap
			wrap = wrapUpdate.create(fixMessage, channelName);
			// A null result from create is returned but not stored.
			if (wrap != null) {
				destination.put(key, wrap);
			}
		}
		return wrap;
	}

}
