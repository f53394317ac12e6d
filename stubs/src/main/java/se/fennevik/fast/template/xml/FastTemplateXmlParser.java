// Stand-in for the maker's FAST library: reads the <template name=".." id=".."> elements of a template file.
package se.fennevik.fast.template.xml;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.fennevik.fast.template.Templates;

public class FastTemplateXmlParser {

	/**
	 * The templates of the file, each with its name and numeric id attribute.
	 *
	 * @throws TemplateParseException if the root is no templates element, or a template lacks its
	 *         name, has no numeric id, or repeats a name
	 */
	public Templates parseTemplates(Document doc) throws TemplateParseException {
		return new Templates(parseTidMapping(doc, "id"));
	}

	/**
	 * Template name to the numeric value of the named attribute of each template.
	 *
	 * @throws TemplateParseException as for {@link #parseTemplates(Document)}, for that attribute
	 */
	public Map<String, Long> parseTidMapping(Document doc, String attribute) throws TemplateParseException {
		Element root = doc.getDocumentElement();
		if (!"templates".equals(localName(root)))
			throw new TemplateParseException("Root element is not templates: " + root.getTagName());
		Map<String, Long> res = new LinkedHashMap<String, Long>();
		NodeList nodes = root.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element t = (Element) nodes.item(i);
			if (!"template".equals(localName(t)))
				continue;
			String name = t.getAttribute("name");
			if (name.isEmpty())
				throw new TemplateParseException("Template without name");
			String value = t.getAttribute(attribute);
			try {
				if (res.put(name, Long.valueOf(value)) != null)
					throw new TemplateParseException("Template name repeated: " + name);
			} catch (NumberFormatException e) {
				throw new TemplateParseException("Template " + name + " has no numeric " + attribute + ": '" + value + "'", e);
			}
		}
		return res;
	}

	private static String localName(Element e) {
		String n = e.getTagName();
		return n.substring(n.indexOf(':') + 1);
	}
}
