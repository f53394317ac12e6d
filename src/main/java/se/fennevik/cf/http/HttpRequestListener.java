/*
 * Handlers claim a parsed request in listensTo, then answer it in inform; reqData may be null.
 */
package se.fennevik.cf.http;

public interface HttpRequestListener {

	public HttpServerResponse inform(HttpHeaderParser.HttpInfo reqData);
	
	public HttpServerResponse inform();
	
	public boolean listensTo(HttpHeaderParser.HttpInfo reqData);
	
}
