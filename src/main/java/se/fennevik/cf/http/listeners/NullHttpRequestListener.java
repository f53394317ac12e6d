package se.fennevik.cf.http.listeners;

import se.fennevik.cf.http.HttpHeaderParser;
import se.fennevik.cf.http.HttpRequestListener;
import se.fennevik.cf.http.HttpServerResponse;

/** This is a special listener that is triggered when a bad request is detected
 * 
 */
public class NullHttpRequestListener implements HttpRequestListener
{
	public HttpServerResponse inform()
	{
		return HttpServerResponse.METHOD_NOT_ALLOWED_RESPONSE;
	}

	public HttpServerResponse inform(HttpHeaderParser.HttpInfo reqData)
	{
		return inform();
	}

	public boolean listensTo(HttpHeaderParser.HttpInfo reqData)
	{
		// Matches only a null HttpInfo, which is how a bad request reaches the listeners.
		return reqData == null;
	}

}
