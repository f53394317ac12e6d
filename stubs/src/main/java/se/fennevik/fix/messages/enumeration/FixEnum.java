// Stand-in for the maker's FIX message library: an enumeration's FIX value and the lookup by value.
package se.fennevik.fix.messages.enumeration;

public interface FixEnum {

	/**
	 * The FIX value; for char-typed fields the character code.
	 */
	int getValue();

	/**
	 * Null for a null (absent) or unknown value.
	 */
	static <E extends Enum<E> & FixEnum> E byValue(Class<E> type, Integer value) {
		if (value != null)
			for (E e : type.getEnumConstants())
				if (e.getValue() == value)
					return e;
		return null;
	}

	/**
	 * Null for a null (absent) constant.
	 */
	static Integer valueOf(FixEnum e) {
		return e != null ? e.getValue() : null;
	}
}
