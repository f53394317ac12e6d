package se.fennevik.cf.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks up enum constants by a key of their own, e.g. a FIX value.
 */
public final class EnumMapper {

	/**
	 * An enum constant with a lookup key.
	 */
	public interface KeyEnum<K> {
		K getKey();
	}

	/**
	 * Maps each constant's key to the constant.
	 */
	public static <K, E extends KeyEnum<K>> Map<K, E> createMap(E[] values) {
		Map<K, E> map = new HashMap<K, E>();
		for (E e : values) {
			map.put(e.getKey(), e);
		}
		return map;
	}

	/**
	 * The constant with the given key, or null for a null or unknown key.
	 */
	public static <K, E> E valueOf(Map<K, E> map, K key) {
		return key == null ? null : map.get(key);
	}

	private EnumMapper() {
	}
}
