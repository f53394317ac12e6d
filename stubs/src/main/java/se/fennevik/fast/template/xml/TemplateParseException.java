// Stand-in for the maker's FAST library: thrown for a malformed template file.
package se.fennevik.fast.template.xml;

public class TemplateParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public TemplateParseException(String message) {
		super(message);
	}

	public TemplateParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
