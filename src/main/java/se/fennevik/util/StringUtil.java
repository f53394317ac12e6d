/*
 * Static string helpers: ASCII checks and transliteration, CSV field quoting, parsing of
 * comma-separated lists and key:value maps, and first-match allow or deny filtering of strings by
 * prefix patterns.
 */
package se.fennevik.util;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * Matches combining accents plus modifier letters and modifier symbols, which NFKD leaves as
	 * separate code points.
	 */
	private static final Pattern NORMALIZE_PATTERN = Pattern.compile("[\\p{InCombiningDiacriticalMarks}\\p{IsLm}\\p{IsSk}]+");

	private StringUtil() {
		// static only
	}

	public static boolean isASCII(CharSequence seq) {
		int len = seq.length();
		for (int i = 0; i < len; i++) {
			char ch = seq.charAt(i);
			if (ch > 0x7F) {
				return false;
			}
		}
		return true;
	}

	public static String removeNonASCII(CharSequence seq) {
		int len = seq.length();
		StringBuilder res = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			char ch = seq.charAt(i);
			if ((0x00 <= ch && ch <= 0x7F)) {
				res.append(ch);
			}
		}
		return res.toString();
	}

	/**
	 * NFKD also splits compatibility characters, such as the ligature ﬁ into fi; letters with no
	 * ASCII decomposition, such as ø, are dropped by the last step.
	 */
	public static String toASCII(CharSequence seq) {
		String s;
		// Separate accents from the characters.
		// This turns 'é' into the combination 'e' and '´'.
		s = Normalizer.normalize(seq, Normalizer.Form.NFKD);
		// Remove all diacritical marks, leaving the combined letters.
		s = NORMALIZE_PATTERN.matcher(s).replaceAll("");
		// Discard any character that is not in the ASCII set.
		s = StringUtil.removeNonASCII(s);
		return s;
	}

	public static String toASCII_AllowNull(CharSequence seq) {
		return (seq != null ? toASCII(seq) : null);
	}

	/**
	 * Example: a"b becomes "a""b" and a,b becomes "a,b"; a plain field is returned unchanged
	 * unless forceQuote is set.
	 */
	public static String toCsv(String str, boolean forceQuote) {

		boolean containsDoubleQuote = str.indexOf('"') != -1;
		boolean containsSeparator = str.indexOf(',') != -1;
		boolean containsNewline = str.indexOf('\n') != -1;
	
		if (!containsSeparator && !containsNewline && !containsDoubleQuote && !forceQuote) {
			return str;
		}

		String newStr = str;
		if (containsDoubleQuote) {
			newStr = str.replaceAll("\"", "\"\"");
		}
		if (containsDoubleQuote || containsSeparator || containsNewline || forceQuote) {
			newStr = "\"" + newStr + "\"";
		}

		return newStr;
	}

	public static List<String> commaSeparatedStringAsList(String params) {

		List<String> values = new ArrayList<>();

		if (params == null) {
			return values;
		}

		params = params.trim();

		if (params.length() == 0) {
			return values;
		}

		// split drops trailing empty strings but keeps inner ones, so "a,,b, " yields [a, "", b]
		// after the trim above.
		String[] paramsArr = params.split(",");

		for (String param : paramsArr) {
			values.add(param.trim());
		}

		return values;
	}

	/**
	 * Keys and values are not trimmed. An empty string, "a:" and "a:b:c" all throw, because split
	 * yields other than two parts.
	 */
	public static Map<String, String> propertiesStringAsMap(String string) {
		Map<String, String> map = new HashMap<>();
		String[] entries = string.split(",");

		for (String entry : entries) {
			String[] keyValue = entry.split(":");
			if (keyValue.length != 2) {
				throw new IllegalArgumentException("Each entry must have one key and one value");
			}
			else if (map.containsKey(keyValue[0])) {
				throw new IllegalArgumentException("'" + keyValue[0] + "' is used multiple times");
			}

			map.put(keyValue[0], keyValue[1]);
		}

		return map;
	}

	public static boolean isAllowedByPatterns(List<String> allowedPatterns, String string) {
		return isAllowedByPatterns(allowedPatterns, string, null);
	}

	/**
	 * Patterns take the form [:namespace:][!]text[*]. The first applicable pattern that matches
	 * decides, and '!' makes it a deny. Example: ["!admin*", "*"] rejects "adminX" on the first
	 * pattern and accepts "user" on the second.
	 */
	public static boolean isAllowedByPatterns(List<String> allowedPatterns, String string, String namespace) {

		if (namespace == null) {
			namespace = "";
		}
		else if (!namespace.isEmpty()) {
			namespace = ":" + namespace + ":";
		}

		int numPatterns = 0;

		for (String pattern : allowedPatterns) {

			// Without a namespace, only patterns not starting with ':' apply; with one, only
			// patterns carrying that exact prefix apply.
			if (namespace.isEmpty() ? pattern.charAt(0) == ':' : !pattern.startsWith(namespace)) {
				continue;
			}
			else {
				numPatterns++;
			}

			int offset = namespace.length();
			boolean isAllow = true;
			if (pattern.charAt(offset) == '!') {
				isAllow = false;
				offset++;
			}

			if (string.length() == pattern.length() - offset && pattern.regionMatches(offset, string, 0, string.length())) {
				return isAllow;
			}

			// Text after the '*' is ignored; only the part between offset and the wildcard must be
			// a prefix of the string.
			int wildcardIndex = pattern.indexOf('*');
			if (wildcardIndex == -1 || !pattern.regionMatches(offset, string, 0, wildcardIndex - offset)) {
				continue;
			}

			return isAllow;
		}

		// if no pattern matched, we block string if we have any patterns
		return numPatterns == 0;
	}

	public static boolean hasOnlyLettersAndNumbers(String string) {
		// Only ASCII letters and digits pass, and the empty string passes too.
		return string.matches("[a-zA-Z0-9]*");
	}
}
