/*
 * Builds an HTTP status line and a few headers, then writes them and an optional body to a client
 * socket. The shared constants such as OK_RESPONSE are single instances, so calling setHttpBody or
 * setContentType on one changes it for every caller that uses it. Headers are fixed at send time
 * from the current code, message, body and content type.
 */
package se.fennevik.cf.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * HTTP response that is written to a client socket.
 */

public class HttpServerResponse {

	/**
	 * Printed with one decimal by getHttpHeader, so 1.1 becomes "1.1" in the status line.
	 */
	private static final double DEFAULT_HTTP_VERSION = 1.1;

	public static final int OK_RESPONSE_CODE = 200;
	public static final int BAD_REQUEST_RESPONSE_CODE = 400;
	public static final int UNAUTHORIZED_RESPONSE_CODE = 401;
	public static final int METHOD_NOT_ALLOWED_RESPONSE_CODE = 405;
	public static final int INTERNAL_ERROR_RESPONSE_CODE = 500;
	public static final int NOT_IMPLEMENTED_RESPONSE_CODE = 501;

	public static final String OK_MSG = "OK";
	public static final String BAD_REQUEST_MSG = "Bad Request";
	public static final String UNAUTHORIZED_MSG = "Unauthorized";
	public static final String METHOD_NOT_ALLOWED_MSG = "Method Not Allowed";
	public static final String INTERNAL_ERROR_MSG = "Internal Server Error";
	public static final String NOT_IMPLEMENTED_MSG = "Not Implemented";

	public static final HttpServerResponse OK_RESPONSE = new HttpServerResponse(OK_RESPONSE_CODE, OK_MSG);
	public static final HttpServerResponse BAD_REQUEST_RESPONSE = new HttpServerResponse(BAD_REQUEST_RESPONSE_CODE,
			BAD_REQUEST_MSG);
	public static final HttpServerResponse UNAUTHORIZED_RESPONSE = new HttpServerResponse(UNAUTHORIZED_RESPONSE_CODE,
			UNAUTHORIZED_MSG);
	public static final HttpServerResponse METHOD_NOT_ALLOWED_RESPONSE = new HttpServerResponse(
			METHOD_NOT_ALLOWED_RESPONSE_CODE, METHOD_NOT_ALLOWED_MSG);
	public static final HttpServerResponse INTERNAL_ERROR_RESPONSE = new HttpServerResponse(INTERNAL_ERROR_RESPONSE_CODE,
			INTERNAL_ERROR_MSG);
	public static final HttpServerResponse NOT_IMPLEMENTED_RESPONSE = new HttpServerResponse(
			NOT_IMPLEMENTED_RESPONSE_CODE, NOT_IMPLEMENTED_MSG);

	private final double httpVersion;

	// the status code of this response;
	private final int code;

	// human-readable status msg of this response
	private String codeMsg;

	// body of this response; optional
	private byte[] httpBody;

	// content type of the response; "text/html; charset=UTF-8" by default
	private String contentType = "text/html; charset=UTF-8";

	/**
	 * Only message is checked for null; any code or version is accepted as given.
	 */
	public HttpServerResponse(double httpVersion, int code, String message) {
		if (message == null) {
			throw new NullPointerException("Message is not given");
		}
		this.code = code;
		this.codeMsg = message;
		this.httpVersion = httpVersion;
	}

	public HttpServerResponse(double httpVersion, int code, String message, byte[] httpBody) {
		this(httpVersion, code, message);
		this.httpBody = httpBody;
	}

	public HttpServerResponse(int code, String message) {
		this(DEFAULT_HTTP_VERSION, code, message);
	}

	public HttpServerResponse(int code, String message, byte[] body) {
		this(DEFAULT_HTTP_VERSION, code, message, body);
	}

	/**
	 * Header text is encoded with the platform default charset, while the body bytes are written
	 * unchanged. Closing the stream also closes the socket. An IOException is logged and
	 * swallowed, so callers never learn that sending failed.
	 */
	public void send(Socket s) {
		try {
			OutputStream os = s.getOutputStream();
			os.write(getHttpHeader().getBytes());
			os.flush();

			if (hasHttpBody()) {
				os.write(getHttpBody());
			}

			os.close();
		} catch (IOException ex) {
			Logger.getLogger(HttpServerResponse.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	private String getHttpHeader() {
		// Locale.ROOT keeps a dot as the decimal separator: version 1.1, code 200, message "OK"
		// gives "HTTP/1.1 200 OK".
		String firstLineHeaderTemplate = "HTTP/%.1f %d %s\n";
		String firstLine = String.format(Locale.ROOT, firstLineHeaderTemplate, httpVersion, this.code, this.codeMsg);

		StringBuilder builder = new StringBuilder(firstLine);

		// Content-Length is the body's byte count, so a 5-byte body gives "Content-Length: 5"; in
		// both branches an empty line ends the headers.
		if (hasHttpBody()) {
			builder.append("Content-Type: ").append(contentType).append("\n");
			builder.append("Content-Length: ").append(httpBody.length).append("\n");
			builder.append("Connection: close\n\n");
		} else {
			builder.append("Connection: close\n\n");
		}

		return builder.toString();
	}

	/**
	 * Returns the stored array itself, so changes made by the caller show up in the next send.
	 */
	public byte[] getHttpBody() {
		return httpBody;
	}

	public void setHttpBody(byte[] httpBody) {
		this.httpBody = httpBody;
	}

	/**
	 * An empty array still counts as a body and produces "Content-Length: 0".
	 */
	public boolean hasHttpBody() {
		return httpBody != null;
	}

	/**
	 * The content type is only written when a body is present.
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
