// Stand-in for the maker's FAST library: the templates of a template file, each a name and an id.
package se.fennevik.fast.template;

import java.util.LinkedHashMap;
import java.util.Map;

public class Templates {

	/**
	 * Template id by template name, in file order.
	 */
	private final Map<String, Long> idsByName;

	public Templates(Map<String, Long> idsByName) {
		this.idsByName = new LinkedHashMap<String, Long>(idsByName);
	}
}
