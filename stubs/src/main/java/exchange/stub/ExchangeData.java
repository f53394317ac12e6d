// The exchange stand-in: its data file (users, segments, instruments, statuses, corporate actions) read into records.
package exchange.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data file: one record a line, {@code kind key=value key=value ...}; values hold no blanks;
 * blank lines and lines starting with '#' are skipped. The kinds in use: {@code user},
 * {@code segment}, {@code instrument}, {@code status}, {@code corpaction}.
 */
public final class ExchangeData {

	/** One line of the data file. */
	public static final class Rec {
		public final String kind;
		private final Map<String, String> fields = new LinkedHashMap<String, String>();

		Rec(String kind) {
			this.kind = kind;
		}

		/** The value of a key, or null. */
		public String get(String key) {
			return fields.get(key);
		}
	}

	private final List<Rec> records;

	private ExchangeData(List<Rec> records) {
		this.records = Collections.unmodifiableList(records);
	}

	public static ExchangeData load(Path file) throws IOException {
		List<Rec> records = new ArrayList<Rec>();
		int n = 0;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			++n;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] words = line.split("\\s+");
			Rec r = new Rec(words[0]);
			for (int i = 1; i < words.length; i++) {
				int eq = words[i].indexOf('=');
				if (eq <= 0)
					throw new IOException(file + ":" + n + ": not key=value: " + words[i]);
				r.fields.put(words[i].substring(0, eq), words[i].substring(eq + 1));
			}
			records.add(r);
		}
		return new ExchangeData(records);
	}

	/** The records of one kind, in file order. */
	public List<Rec> list(String kind) {
		List<Rec> l = new ArrayList<Rec>();
		for (Rec r : records)
			if (r.kind.equals(kind))
				l.add(r);
		return l;
	}

	/** The first record of a kind whose key has the value, or null. */
	public Rec find(String kind, String key, String value) {
		for (Rec r : records)
			if (r.kind.equals(kind) && value != null && value.equals(r.get(key)))
				return r;
		return null;
	}

	/** The user record ({@code user name= password= local= remote=}) of a user name, or null. */
	public Rec user(String name) {
		return find("user", "name", name);
	}
}
