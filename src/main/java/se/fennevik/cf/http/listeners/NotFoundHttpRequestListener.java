package se.fennevik.cf.http.listeners;

import se.fennevik.cf.http.HttpHeaderParser;
import se.fennevik.cf.http.HttpRequestListener;
import se.fennevik.cf.http.HttpServerResponse;

/** This is a special HttpRequestListener that is normally attached at the last as a fail safe measure to 
 * the HttpServerService. This listener doesn't listen to anything.
 * It is used to respond to the user where no other handler exists.
 *
 */
public class NotFoundHttpRequestListener implements HttpRequestListener
{

	public HttpServerResponse inform()
	{
		// Every request reaching this fallback gets the same shared NOT_IMPLEMENTED_RESPONSE.
		return HttpServerResponse.NOT_IMPLEMENTED_RESPONSE;
	}

	public HttpServerResponse inform(HttpHeaderParser.HttpInfo reqData)
	{
		return inform();
	}

	public boolean listensTo(HttpHeaderParser.HttpInfo reqData)
	{
		// This listener matches nothing: listensTo always throws, so a dispatcher must call inform
		// directly as the final fallback instead of asking it.
		throw new UnsupportedOperationException(
				"This listener should be used as last measure if no other listener listens to request");
	}

}
