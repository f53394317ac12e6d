/*
 * Reads a FAST template XML document once, in the constructor, and keeps the parsed Templates and
 * a String-to-Long mapping parsed with the attribute name "id". A null or empty resource name
 * loads nothing, so both getters then return null.
 */
package se.fennevik.cf.fms.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.w3c.dom.Document;

import se.fennevik.cf.util.CFException;
import se.fennevik.cf.util.DOMUtil;
import se.fennevik.fast.template.Templates;
import se.fennevik.fast.template.xml.FastTemplateXmlParser;
import se.fennevik.fast.template.xml.TemplateParseException;

/**
 * Fast config load
 */
public class FastConfigLoader {
	/**
	 * Null until the constructor loads a non-empty resource name.
	 */
	private Map<String, Long> tid;
	private Templates template;
	
	/**
	 * Load a fast template config from supplied path (either file or url)
	 * @param resourceName
	 * @throws FMSException
	 */
	public FastConfigLoader(String resourceName) throws FMSException {
		try {
			if (resourceName != null && resourceName.length() > 0) {
				File f = new File(resourceName);
				// An existing file path is read directly. Anything else is treated as a URL, so a
				// missing file name with no URL scheme fails with MalformedURLException.
				InputStream is = f.exists() ? new FileInputStream(f) : new URL(resourceName).openStream();
				Document doc = DOMUtil.create(new BufferedInputStream(is));
				FastTemplateXmlParser fp = new FastTemplateXmlParser();
				template = fp.parseTemplates(doc);
				tid = fp.parseTidMapping(doc, "id");
			}
		} catch (FileNotFoundException e) {
			// Every failure, from I/O through XML and template parsing, is rethrown as an
			// FMSException with the same message and the original exception as its cause.
			throw new FMSException("Fast templates config failed.", e);
		} catch (MalformedURLException e) {
			throw new FMSException("Fast templates config failed.", e);
		} catch (IOException e) {
			throw new FMSException("Fast templates config failed.", e);
		} catch (TemplateParseException e) {
			throw new FMSException("Fast templates config failed.", e);
		} catch (CFException e) {
			throw new FMSException("Fast templates config failed.", e);
		}
	}
	
	public Templates getTemplate() {
		return template;
	}
	
	public Map<String, Long> getTid() {
		return tid;
	}
	
}
