package se.fennevik.cf.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses HTTP request headers.
 */

public class HttpHeaderParser {

	private static final Logger log = LoggerFactory.getLogger(HttpHeaderParser.class.getName());

	/**
	 * Arguments extracted from GET request.
	 */
	public static class HttpInfo {

		/**
		 * Socket to send response to
		 */
		public Socket reqSocket;

		/**
		 * Resource identifier
		 */
		public String resource;

		/**
		 * Request parameters
		 */
		public Map<String, String> params;

	}

	/**
	 * Parses the HTTP request from a client
	 * 
	 * @param req
	 *            reference to an established connection with a client
	 * @return extracted data or null
	 * @throws IOException
	 */
	public HttpInfo parseRequestHeader(Socket req) throws IOException {
		// Not closed here: closing the socket's input stream closes the socket before the response
		// is sent.
		BufferedReader in = new BufferedReader(new InputStreamReader(req.getInputStream()));

		// Stops at the blank line ending the headers or at end of stream. The first line starting
		// with "GET" wins. Otherwise the result is null.
		for (String line; (line = in.readLine()) != null && line.length() > 0;) {
			if (line.startsWith("GET")) {
				return extract(line);
			}
		}

		return null;
	}

	// parse the GET request
	private HttpInfo extract(String line) {
		HttpInfo res = null;
		String[] parts = line.split(" ");
		log.trace("extr from: " + Arrays.deepToString(parts));

		// The request line must split into exactly three space-separated parts, or the result is
		// null.
		if (parts.length == 3 && parts[0].trim().startsWith("GET") && parts[2].trim().startsWith("HTTP/")) {

			int ix = parts[1].indexOf("?");

			if (ix != -1) {
				res = new HttpInfo();
				res.resource = parts[1].substring(0, ix);
				res.params = new HashMap<String, String>();

				// Keys and values are decoded after splitting, so an encoded "&" or "=" stays in
				// its value.
				String params = parts[1].substring(ix + 1);

				// parse parameters
				for (String param : params.split("&")) {
					// "a=b=c" keeps only "b", and "a" alone gets "". For a duplicate key the last
					// value wins.
					String[] pair = param.split("=");

					String key = urlDecode(pair[0]);
					String val;

					if (pair.length < 2) {
						val = "";
					} else {
						val = pair[1] != null ? urlDecode(pair[1]) : "";
					}

					if (key != null) {
						res.params.put(key, val);
					}
				}
			} else {
				res = new HttpInfo();
				res.resource = parts[1];
				res.params = new HashMap<String, String>();
			}
		}
		return res;
	}

	// decode percent-encoded characters; malformed sequences are kept as they are
	private String urlDecode(String s) {
		StringBuilder res = new StringBuilder();

		// Each "%XX" with two hex digits becomes one char with that code, e.g. "%41" gives 'A'.
		// '+' stays as is, and a trailing "%4" is copied unchanged.
		for (int i = 0; i < s.length();) {
			char c = s.charAt(i++);
			if (c == '%' && i + 1 < s.length()
					&& Character.digit(s.charAt(i), 16) >= 0 && Character.digit(s.charAt(i + 1), 16) >= 0) {
				String hex = String.valueOf(s.charAt(i++)) + s.charAt(i++);
				c = (char) Integer.parseInt(hex, 16);
			}
			res.append(c);
		}

		return res.toString();
	}

}
