package se.fennevik.util.db;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holder of an SQL query string.
 * <li>Intended to fill same purpose as {@link String#intern()}, but not identical.
 * <li>Maintains one static WeakHashMap of pooled instances.
 * <li>Use different instances for different queries (based on what your are fetching).
 */
public class SQL {
	private static final Logger log = LoggerFactory.getLogger(SQL.class.getName());

	private static final Map<String, WeakReference<SQL>> sqlByString = new WeakHashMap<>();

	public synchronized static SQL getInstance(String string) {
		if (string == null) {
			return null;
		}
		WeakReference<SQL> ref = sqlByString.get(string);
		SQL sql = ref != null ? ref.get() : null;
		if (sql != null) {
			return sql;
		}
		sql = new SQL(string);
		sqlByString.put(string, new WeakReference<>(sql));
		return sql;
	}

	public static SQL newInstance(String string) {
		if (string == null) {
			return null;
		}
		return new SQL(string);
	}

	private final String string;

	private SQL(String string) {
		this.string = string;
	}

	/**
	 * Gets the query string. The query string is not intern()ed.
	 *
	 * @return the query string.
	 */
	public String getString() {
		return string;
	}

	public int length() {
		return string.length();
	}

	/**
	 * Do not use! Use {@link #getString()} instead. This is to prevent accidental use when
	 * {@link #getString()} was intended but user forgets that string concatenation use toString().
	 */
	@Deprecated
	@Override
	public String toString() {
		if (log.isTraceEnabled()) {
			log.trace("Use getString() instead of toString() or string concatenation.", new Exception());
		}
		return string;
	}

}
