package se.fennevik.cf.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Stream and file helpers.
 */
public final class IOUtil {

	/**
	 * Closes the stream, ignoring null and any failure to close.
	 */
	public static void closeSilently(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	/**
	 * Deletes the directory with everything in it.
	 *
	 * @throws IOException if a file or directory could not be deleted
	 */
	public static void deleteDirectory(File dir) throws IOException {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteDirectory(f);
				} else if (!f.delete()) {
					throw new IOException("Failed to delete " + f);
				}
			}
		}
		if (!dir.delete()) {
			throw new IOException("Failed to delete " + dir);
		}
	}

	private IOUtil() {
	}
}
