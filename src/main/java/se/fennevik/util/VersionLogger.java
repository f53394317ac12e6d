package se.fennevik.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for logging information about the current application version.
 */
public class VersionLogger {

	private static final Logger log = LoggerFactory.getLogger(VersionLogger.class.getName());
	
	private VersionLogger() {
	}
	
	/**
	 * Logs version of the specified applicationClass, using the specified
	 * logger.
	 * 
	 * @param logger	the logger.
	 * @param applicationClass	the application class from which to extract version info.
	 */
	public static void logVersion(Logger logger, Class<?> applicationClass) {
		if (logger.isInfoEnabled()) {
			logger.info("Initialising {} '...", getVersion(applicationClass));
		}
	}
	
	
	/**
	 * Logs the specified product name and version, using the specified logger.
	 * 
	 * @param logger	the logger.
	 * @param productName	the product name.
	 * @param version	the version.
	 */
	public static void logVersion(Logger logger, String productName, String version) {
		if (logger.isInfoEnabled()) {
			logger.info("Initialising " + productName + " version '" + version + "'...");
		}
	}

	/**
	 * Gets the version of the specified class.
	 * 
	 * @param applicationClass	the application class from which to extract version info.
	 * @return	the version of the specified class.
	 */
	public static String getVersion(Class<?> applicationClass) {
		return getVersion(applicationClass.getPackage());
	}

	
	/**
	 * Gets the version of the specified Package.
	 * 
	 * @param applicationPackage the Package from which to extract version info.
	 * @return	the version of the specified Package.
	 */
	public static String getVersion(Package applicationPackage) {
		return String.format("%s version %s",
				applicationPackage.getImplementationTitle(),
				applicationPackage.getImplementationVersion());
	}
	
	
	/**
	 * Gets version information from the resource bundle <tt>pkg</tt>.
	 * @param pkg is the base name for ResourceBundle lookup.
	 * @param productName the product name.
	 * @param required tells if we shall halt if we fail to get a version string.
	 * @return version information from the resource bundle <tt>pkg</tt>.
	 */
	public static String getVersion(String pkg, String productName, boolean required) {
		return getVersionInternal(pkg, productName, "version", required);
	}
	
	
	/**
	 * Gets full version string from the resource bundle <tt>pkg</tt>.
	 * @param pkg is the base name for ResourceBundle lookup.
	 * @param productName the product name.
	 * @param required tells if we shall halt if we fail to get a version string.
	 * @return full version string from the resource bundle <tt>pkg</tt>.
	 */
	public static String getVersionLong(String pkg, String productName, boolean required) {
		return getVersionInternal(pkg, productName, "versionstring", required);
	}
	
	
	
	/**
	 * Internal help method that gets the version string as well as the full version string.
	 * @param pkg is the base name for ResourceBundle lookup.
	 * @param productName the product name.
	 * @param propertyName could be "version" or "versionstring".
	 * @param required tells us if we shall fail and halt execution.
	 * @return the requested version string.
	 */
	private static String getVersionInternal(String pkg, String productName, String propertyName, boolean required) {
		String defaultVersion 	= "unknown";
		ResourceBundle bundle;
		try {
			bundle = ResourceBundle.getBundle(pkg);
		} catch (MissingResourceException e) {
			bundle = null;
		}
		
		if (bundle == null) {
			error("Could not open 'bundle.properties'", required);
			
			return defaultVersion;
		}
		
		try {
			return bundle.getString(propertyName);
			
		} catch (MissingResourceException e) {
			error("Could not get property 'versionstring' from 'bundle.properties'; exception=" + e.getMessage(), required);
			
			return defaultVersion;
		}
	}
	
	
	/**
	 * Help method which outputs a message.
	 * @param msg The message.
	 * @param required tells if we shall exit after the message.
	 */
	private static void error(String msg, boolean required)
	{
		if (required) {
			msg += "; exiting...";
		}
		
		if (log.isWarnEnabled()) {
			log.warn(msg);
		}
		System.err.println(msg);
		
		if (required) {
			System.exit(1);
		}
	}
}
