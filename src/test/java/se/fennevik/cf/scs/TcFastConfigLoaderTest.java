/*
 * Tests TcFastConfigLoader on template files written to a temporary directory. A well-formed file
 * loads with no error, a map from each template name to its id as a long, and a template. Each bad
 * input sets gotError and a distinct error type string. The helpers build a loader from a URL or
 * path string, call load, and only then read the results.
 */
package se.fennevik.cf.scs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads through FastConfigLoader as the connector does, and names each failure.
 */
class TcFastConfigLoaderTest {

	@Test
	void loadsTheTemplateFileAndNamesEachFailure(@TempDir Path dir) throws Exception {
		TcFastConfigLoader loaded = load(Files.writeString(dir.resolve("fast.xml"),
				"<templates><template name=\"Logon\" id=\"1\"/><template name=\"Heartbeat\" id=\"2\"/></templates>").toString());
		assertFalse(loaded.gotError());
		assertEquals(Map.of("Logon", 1L, "Heartbeat", 2L), loaded.getTidMap());
		assertNotNull(loaded.getTemplate());

		// A file URI for a path that is never written.
		Path missing = dir.resolve("missing.xml");
		assertEquals("Failed to find fast template file ", error(missing.toUri().toString()));
		// A name that is no existing file is opened as a URL.
		assertEquals("Not a valid URL", error(missing.toString()));
		// Truncated XML, cut off inside a template element.
		assertEquals("CFException", error(Files.writeString(dir.resolve("cut.xml"), "<templates><template").toString()));
		// Well-formed XML whose template has a name but no id.
		assertEquals("Failed to parse fast template file",
				error(Files.writeString(dir.resolve("noid.xml"), "<templates><template name=\"Logon\"/></templates>").toString()));
	}

	private static TcFastConfigLoader load(String url) {
		TcFastConfigLoader loader = new TcFastConfigLoader(url);
		loader.load();
		return loader;
	}

	/**
	 * gotError is asserted first, so an input that loads cleanly fails here rather than at the
	 * string comparison.
	 */
	private static String error(String url) {
		TcFastConfigLoader loader = load(url);
		assertTrue(loader.gotError());
		return loader.getErrorType();
	}
}
