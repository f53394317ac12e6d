/*
 * Exercises the package's small static helpers and containers with fixed inputs and expected
 * outputs: ISIN check digits, long-to-text codecs, duration and timestamp text, clock-offset
 * remarks, string, CSV and pattern helpers, toString parsing, a bounded queue, chained and
 * filtering iterators, a wrapping text writer, and random-range and currency helpers. Each test
 * method is independent. The only shared state touched is the JVM default time zone, which one
 * method sets and then restores.
 */
package se.fennevik.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class HelpersTest {

	@Test
	void isinValidation() {
		assertTrue(ISINValidator.validateISIN("US0378331005"));
		assertTrue(ISINValidator.validateISIN("SE0000108656"));
		assertFalse(ISINValidator.validateISIN("US0378331006")); // wrong check digit
		// Lower-case input is accepted. Eleven characters, a leading space or a digit where the
		// country letters go are refused, and null yields false instead of throwing.
		assertTrue(ISINValidator.validateISIN("se0000108656"));
		assertFalse(ISINValidator.validateISIN("SE000010865"));
		assertFalse(ISINValidator.validateISIN(" SE000010865"));
		assertFalse(ISINValidator.validateISIN("1E0000108656"));
		assertFalse(ISINValidator.validateISIN(null));
	}

	@Test
	void base32AndBase64OfLongs() {
		// Each codec needs exactly two digits here, since 1000 = 31*32 + 8 in Base32 and 15*64 +
		// 40 in Base64.
		assertEquals("Y8", Base32.encode(1000));
		assertEquals("Fc", Base64.encode(1000));
		// The two-argument form appends to the given builder and returns it, so the result keeps
		// the "x" prefix.
		assertEquals("xY", Base32.encode(31, new StringBuilder("x")).toString());
		assertEquals("0", Base64.encode(0));
		// The negative values show that both codecs round-trip the full 64 bits, not only
		// non-negative numbers.
		for (long x : new long[] { 0, 1, 1000, Long.MAX_VALUE, -1, Long.MIN_VALUE }) {
			assertEquals(x, Base32.decode(Base32.encode(x)));
			assertEquals(x, Base64.decode(Base64.encode(x)));
		}
		// -1 is encoded as 64 set bits, which takes ceil(64/5) = 13 Base32 digits and ceil(64/6) =
		// 11 Base64 digits. This is why the 14- and 12-character inputs below are refused.
		assertEquals(13, Base32.encode(-1).length());
		assertEquals(11, Base64.encode(-1).length());
		// Empty text and a character outside the Base32 alphabet are refused too.
		for (String bad : new String[] { "", "I", "12345678901234" })
			assertThrows(IllegalArgumentException.class, () -> Base32.decode(bad), bad);
		for (String bad : new String[] { "", "+", "123456789012" })
			assertThrows(IllegalArgumentException.class, () -> Base64.decode(bad), bad);
	}

	@Test
	void durationsAndTimestamps() {
		// The value keeps two significant digits with ns, ms or s as its unit. 250_000 ns comes
		// out in milliseconds as 0.25, and 120 s stays in seconds.
		assertEquals("4.8 ms", TimeUtils.nsTwoDigitString(4_800_000));
		assertEquals("59 ns", TimeUtils.nsTwoDigitString(59));
		assertEquals("0.25 ms", TimeUtils.nsTwoDigitString(250_000));
		assertEquals("1.2 s", TimeUtils.nsTwoDigitString(1_200_000_000));
		assertEquals("120 s", TimeUtils.nsTwoDigitString(120_000_000_000L));

		// 90_061_001 ms = 86_400_000 (1 day) + 3_600_000 (1 hour) + 60_000 + 1_000 + 1. A limit of
		// 2 keeps only day and hour, while -1 lists every non-zero unit.
		assertEquals("1 day, 1 hour ago", TimeUtils.timeAgo(90_061_001, 2, false));
		assertEquals("1 day, 1 hour, 1 minute, 1 second, 1 ms ago", TimeUtils.timeAgo(90_061_001, -1, false));
		// 362 days come out as twelve 30-day months plus 2 days. 379 days come out as one 365-day
		// year plus 14 days, shown as 2 weeks.
		assertEquals("12 months, 2 days ago", TimeUtils.timeAgo(362 * 86_400_000L, -1, false));
		assertEquals("1 year, 2 weeks ago", TimeUtils.timeAgo(379 * 86_400_000L, -1, false));
		// With the last flag true, the raw millisecond count comes first, then " / " and the
		// broken-down form, which for zero is "just now".
		assertEquals("1500 ms ago / 1 second, 500 ms ago", TimeUtils.timeAgo(1500, -1, true));
		assertEquals("0 ms ago / just now", TimeUtils.timeAgo(0, -1, true));

		// An epoch value of about 1.7e15 counts as microseconds, while the same instant in
		// milliseconds (1.7e12) does not.
		assertTrue(TimeUtils.isMicrosecondsTimestamp(1_700_000_000_000_000L));
		assertFalse(TimeUtils.isMicrosecondsTimestamp(1_700_000_000_000L));
		// The formatter uses the JVM-wide default zone. The test pins it to UTC to get a fixed
		// expected string and restores it in finally, even if the assertion fails.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			assertEquals("2023-11-14 22:13:20.123456", TimeUtils.timestampUsToDateString(1_700_000_000_123_456L));
		} finally {
			TimeZone.setDefault(zone);
		}
		// Zero and a millisecond-sized value are refused rather than formatted.
		assertThrows(IllegalArgumentException.class, () -> TimeUtils.timestampUsToDateString(0));
		assertThrows(IllegalArgumentException.class, () -> TimeUtils.timestampUsToDateString(1_700_000_000_000L));
	}

	@Test
	void timeChecker() {
		// The second argument is checked against the first. A seconds value set against a
		// millisecond clock is reported as a unit mix-up. In the next case, 1_700_000_090_061 ms
		// against 1_700_000_000 s leaves 90_061 ms, shown as 1 minutes 30 seconds behind.
		assertEquals("seems to be using seconds instead of milliseconds.", TimeChecker.check(1_700_000_000_000L, 1_700_000_000L));
		assertEquals("seems to be using seconds instead of milliseconds. It also is 1 minutes 30 seconds behind.",
				TimeChecker.check(1_700_000_090_061L, 1_700_000_000L));
		// Both values are in seconds and the checked one is 90_061 s later, which is 1 day, 1
		// hour, 1 minute and 1 second ahead.
		assertEquals("is 1 days 1 hours 1 minutes 1 seconds ahead.", TimeChecker.check(1_700_000_000L, 1_700_090_061L));
		// A 9-second gap between two microsecond values yields an empty string, meaning no remark.
		assertEquals("", TimeChecker.check(1_700_000_000_000_000L, 1_700_000_009_000_000L));
		// Resolution 0 goes with a seconds-sized value and 2 with a microsecond-sized one.
		assertEquals(0, TimeChecker.getResolution(1_700_000_000L));
		assertEquals(2, TimeChecker.getResolution(1_700_000_000_000_000L));
		// Out-of-range values bring a "too low" or "too high" remark. A low or negative first
		// argument is named currentTime in the text.
		assertTrue(TimeChecker.check(500_000_000L, 1_700_000_000L).startsWith("; currentTime 500000000 is too low"));
		assertTrue(TimeChecker.check(1_700_000_000L, 5_000_000_000L).startsWith("5000000000 is too high"));
		assertTrue(TimeChecker.check(-5, 1_700_000_000L).startsWith("; currentTime -5 is too low"));
	}

	@Test
	void stringHelpers() {
		// Accented letters lose their marks, and a letter with no ASCII base, here Ø, is dropped.
		assertEquals("Asa rn ee", StringUtil.toASCII("Åsa Ørn éè"));
		// A value is quoted when the flag forces it or when it holds a comma, a line break or a
		// quote. Inner quotes are doubled.
		assertEquals("x", StringUtil.toCsv("x", false));
		assertEquals("\"x\"", StringUtil.toCsv("x", true));
		assertEquals("\"a,b\"", StringUtil.toCsv("a,b", false));
		assertEquals("\"a\nb\"", StringUtil.toCsv("a\nb", false));
		assertEquals("\"say \"\"hi\"\"\"", StringUtil.toCsv("say \"hi\"", false));
		// Items are trimmed, and blank or null input gives an empty list.
		assertEquals(List.of("a", "b", "c"), StringUtil.commaSeparatedStringAsList(" a, b ,c "));
		assertEquals(List.of(), StringUtil.commaSeparatedStringAsList("  "));
		assertEquals(List.of(), StringUtil.commaSeparatedStringAsList(null));
		assertEquals(Map.of("a", "1", "b", "2"), StringUtil.propertiesStringAsMap("a:1,b:2"));
		// A repeated key, a pair without a colon and a pair with two colons are all refused.
		for (String bad : new String[] { "a:1,a:2", "a", "a:1:2" })
			assertThrows(IllegalArgumentException.class, () -> StringUtil.propertiesStringAsMap(bad), bad);

		// "*" acts as a trailing wildcard and "!" marks an exclusion. A ":ns:" prefix ties a
		// pattern to the namespace ns.
		List<String> patterns = List.of("!foo", "fo*", "bar", ":ns:x*", ":ns:!y");
		// "foo" is refused although "fo*" matches, so the exclusion wins here. "baz" matches
		// nothing and is refused, because a non-empty list admits only what it matches.
		assertFalse(StringUtil.isAllowedByPatterns(patterns, "foo"));
		assertTrue(StringUtil.isAllowedByPatterns(patterns, "four"));
		assertTrue(StringUtil.isAllowedByPatterns(patterns, "bar"));
		assertFalse(StringUtil.isAllowedByPatterns(patterns, "baz"));
		assertFalse(StringUtil.isAllowedByPatterns(patterns, "xa")); // namespaced patterns only apply in their namespace
		assertTrue(StringUtil.isAllowedByPatterns(patterns, "xa", "ns"));
		assertFalse(StringUtil.isAllowedByPatterns(patterns, "y", "ns"));
		// In namespace ns only the ns patterns count, so "bar" is refused there. A namespace with
		// no patterns of its own falls back to the plain ones.
		assertFalse(StringUtil.isAllowedByPatterns(patterns, "bar", "ns"));
		assertTrue(StringUtil.isAllowedByPatterns(patterns, "bar", "other"));
		assertTrue(StringUtil.isAllowedByPatterns(List.of(), "anything"));
	}

	@Test
	void toStringDiff() {
		// The XML value holds ",]" and quotes that must not end the field. The parser keeps it
		// whole, just as it keeps nested brackets and braces.
		String xml = "<?xml version=\"1.0\"?><r a=\"1\"><c/>,]</r>";
		assertEquals(Map.of("id", "7", "px", "1.5", "tags", "[a, [b]]", "m", "{k=v}", "doc", xml, "y", "2"),
				ToStringDiff.toMap("Order[id=7, px=1.5, tags=[a, [b]], m={k=v}, doc=" + xml + ", y=2]"));
		// Reported keys are those whose value changed (px) or that appear only in the new string
		// (qty).
		assertEquals(Set.of("px", "qty"), ToStringDiff.getModKeysInNew("Order[id=7, px=1.5, tags=[a]]",
				"Order[id=7, px=1.6, tags=[a], qty=3]"));
	}

	@Test
	void smallCollections() {
		// Capacity 3. a, b and c fill it, and addOrReplace swaps c for d, giving a, b, d. Removing
		// a and then addFirst z gives z, b, d, so peek(2) is d and index 3 lies past the capacity.
		ArrayQueue<String> q = new ArrayQueue<>(3);
		assertNull(q.remove());
		assertTrue(q.add("a") && q.add("b") && q.add("c"));
		assertFalse(q.add("d"));
		assertFalse(q.addOrReplace("d")); // full: replaces the last
		assertEquals("a", q.remove());
		assertTrue(q.addFirst("z"));
		assertFalse(q.addFirst("w"));
		assertEquals("z", q.peek());
		assertEquals("d", q.peek(2));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> q.peek(3));
		assertEquals("z", q.remove());
		// After z is removed the head has moved on, so e goes into the slot at the array start.
		assertTrue(q.add("e")); // wraps around the array end
		assertEquals(List.of("b", "d", "e"), List.of(q.remove(), q.remove(), q.remove()));
		assertTrue(q.isEmpty());
		assertNull(q.peek());

		List<Integer> chained = new ArrayList<>();
		// The empty middle list is skipped. next() past the end returns null instead of throwing,
		// and a null source is refused in the constructor.
		Iterator<Integer> chain = new ChainIterable<Integer>(List.of(1, 2), List.of(), List.of(3)).iterator();
		while (chain.hasNext())
			chained.add(chain.next());
		assertEquals(List.of(1, 2, 3), chained);
		assertNull(chain.next());
		assertThrows(NullPointerException.class, () -> new ChainIterable<Integer>(List.of(1), null));

		List<Integer> data = new ArrayList<>(List.of(1, 2, 3, 4, 5, 6));
		List<Integer> even = new ArrayList<>();
		new FilterIterable<>(data, i -> i % 2 == 0).forEach(even::add);
		assertEquals(List.of(2, 4, 6), even);
		Iterator<Integer> it = new FilterIterable<>(data, i -> i % 2 == 0).iterator();
		// remove() is refused before any next(). After next() returned 2 it removes 2 from the
		// backing list, but once hasNext() has looked ahead to 4 it is refused again.
		assertThrows(UnsupportedOperationException.class, it::remove);
		assertEquals(2, it.next());
		it.remove();
		assertTrue(it.hasNext());
		assertThrows(UnsupportedOperationException.class, it::remove);
		assertEquals(4, it.next());
		assertEquals(6, it.next());
		assertNull(it.next());
		// The removal went through to the underlying list, so only 2 is gone.
		assertEquals(List.of(1, 3, 4, 5, 6), data);
	}

	@Test
	void wordWriter() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Indent 2 and width 12, with the indent counted in the width. "one two" fills 9 columns,
		// and adding " three" would reach 15, so three wraps. Runs of spaces and tabs collapse to
		// one space, and embedded line breaks start new lines.
		WordWriter w = new WordWriter(new PrintStream(bytes, true), 2, 12);
		w.print("abc\ndef");
		w.println();
		w.println("one two  three\tfour");
		w.print("x");
		// The pending "x" is still written with indent 2, and y gets the last indent set, 3.
		w.indent(0);
		w.indent(3);
		w.print("y\n");
		// Line separators are normalised so the expected text holds on any platform.
		assertEquals("  abc\n  def\n  one two\n  three four\n  x\n   y\n", bytes.toString().replace(System.lineSeparator(), "\n"));
	}

	@Test
	void mathAndCurrencies() {
		for (int i = 0; i < 50; i++) {
			// Both bounds are inclusive, so 50 draws from 3..5 must stay in range. Equal bounds
			// give that value, and reversed bounds throw.
			int r = MathUtils.randomIntInsideInterval(3, 5);
			assertTrue(r >= 3 && r <= 5, "" + r);
		}
		assertEquals(4, MathUtils.randomIntInsideInterval(4, 4));
		assertThrows(IllegalArgumentException.class, () -> MathUtils.randomIntInsideInterval(5, 3));
		Set<String> codes = CurrencyUtils.getAllValidCurrencyCodes();
		assertTrue(codes.containsAll(Set.of("SEK", "EUR", "USD")));
		// Every code is three upper-case letters.
		assertTrue(codes.stream().allMatch(c -> c.matches("[A-Z]{3}")));
	}
}
