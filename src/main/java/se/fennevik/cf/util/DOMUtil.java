package se.fennevik.cf.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DOM helpers.
 */
public final class DOMUtil {

	/**
	 * Parses an XML stream into a document.
	 *
	 * @throws CFException if the stream cannot be read or is no well-formed XML
	 */
	public static Document create(InputStream is) throws CFException {
		return parse(new InputSource(is));
	}

	/**
	 * Parses an XML text into a document.
	 *
	 * @throws CFException if the text is no well-formed XML
	 */
	public static Document create(String xml) throws CFException {
		return parse(new InputSource(new StringReader(xml)));
	}

	private static Document parse(InputSource src) throws CFException {
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Fatal errors are thrown instead of also being printed to stderr.
			db.setErrorHandler(new DefaultHandler());
			return db.parse(src);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new CFException("Failed to parse XML: " + e.getMessage(), e);
		}
	}

	/**
	 * Checks whether an element named key holds a text that contains value, ignoring case of the
	 * text (value is expected in lower case). With allSubcontent the text of the whole subtree
	 * counts, otherwise only the element's own text nodes.
	 */
	public static boolean findSubnode(Document doc, String key, String value, boolean allSubcontent) {
		NodeList nodes = doc.getElementsByTagName(key);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			String text = allSubcontent ? e.getTextContent() : ownText(e);
			if (text.toLowerCase().contains(value))
				return true;
		}
		return false;
	}

	private static String ownText(Element e) {
		StringBuilder sb = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				sb.append(n.getNodeValue());
		}
		return sb.toString();
	}

	private DOMUtil() {
	}
}
