/*
 * Runs a private channel login by hand. It raises java.util.logging to ALL on several loggers,
 * using a console handler and, if one can be created, a test.log file handler. It then builds a
 * one-address SCSChannelConfig and creates a CFConnectionService with the scs.sslOnPrivate
 * property set to true. Finally it asks the private channel to log in, logs whether the channel
 * reports being connected, and keeps main alive for five seconds.
 */
package se.fennevik.cf.ssl;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.slf4j.LoggerFactory;

import se.fennevik.cf.fms.common.FIXLogger;
import se.fennevik.cf.fms.service.ChannelConfig;
import se.fennevik.cf.scs.CFConnectionService;
import se.fennevik.cf.scs.NGMConnectionService;
import se.fennevik.cf.scs.PrivateChannel;
import se.fennevik.cf.scs.SCSChannelConfig;

/**
 * Example code for testing purposes only, should probably be REMOVED
 * KEEPING IT FOR NOW ONLY AS SOURCE CODE
 */
public class TestPrivate {
	
	/**
	 * The channel id also names the logger raised to ALL here, so that channel's logging follows
	 * the id; the address list holds a single entry.
	 */
	public static SCSChannelConfig createTestConfig(){
		String id = "PrivateTestSSL";
		Logger.getLogger("se.fennevik.cf.fms.service.Channel." + id).setLevel(Level.ALL);
		String host = "test-host-01.example";
		int port = 20200;
		List<ChannelConfig.Address> addresses = new ArrayList<ChannelConfig.Address>();
		ChannelConfig.Address address = new ChannelConfig.Address(host, port);
		addresses.add(address);
		String localName = "test-local";
		String remoteName = "test-remote";
		String password = "changeme";
		String userName = "test-user";
		boolean useSessionPass = false;
		int sslPort = 478;
		return new SCSChannelConfig(id, addresses, localName, remoteName, userName, password, useSessionPass, true, sslPort);
	}
	
	public static void main(String[] args) {
		String levelKey = "java.util.logging.ConsoleHandler.level";
		String consoleLevel = System.getProperty(levelKey); 
		System.out.println(levelKey + " is " + consoleLevel);
		String filterKey = "java.util.logging.ConsoleHandler.filter";
		System.out.println(filterKey + " is " + System.getProperty(filterKey));
		// The previous values of both properties are printed before this level is overwritten.
		System.setProperty(levelKey, "100");
		FileHandler fh = null;
		ConsoleHandler ch = new ConsoleHandler();
		// Set to ALL so that filtering is left to the loggers' own levels set below.
		ch.setLevel(Level.ALL);
		// readConfiguration resets the LogManager, which removes handlers from existing loggers,
		// so it must run before the handlers are attached below; if it or the file handler fails,
		// fh stays null and each file attach below is skipped.
		try {
			LogManager.getLogManager().readConfiguration();
			fh = new FileHandler("test.log");
		} catch (Exception e) {
			//ignore
		}
		org.slf4j.Logger  log = LoggerFactory.getLogger(SSLProxy.class.getName());
		Logger julLog = Logger.getLogger(SSLProxy.class.getName());
		org.slf4j.Logger fixLog = LoggerFactory.getLogger(FIXLogger.class.getName());
		Logger julFixLog = Logger.getLogger(FIXLogger.class.getName());
		Logger cfLog = Logger.getLogger("se.fennevik.cf");
		if(fh != null) julFixLog.addHandler(fh);
		julFixLog.addHandler(ch);
		if(fh != null) julLog.addHandler(fh);
		julLog.addHandler(ch);
		cfLog.addHandler(ch);
		if(fh != null) cfLog.addHandler(fh);
		System.out.println("Log Level FIXLogger is " + julFixLog.getLevel());
		Logger.getLogger("se.fennevik.cf.fms.common").setLevel(Level.ALL);
		Logger.getLogger("se.fennevik.cf.fms.ssl").setLevel(Level.ALL);
		Logger.getLogger("se.fennevik.cf.fms.service").setLevel(Level.ALL);
		julFixLog.setLevel(Level.ALL);
		julLog.setLevel(Level.ALL);
		System.out.println("Log Level FIXLogger is " + julFixLog.getLevel());
		
		log.debug("LOG WORKS");
		fixLog.debug("FIX LOG WORKS");
		Properties prop = new Properties();
		prop.setProperty("scs.sslOnPrivate", "true");
		List<SCSChannelConfig> publicConfig = new ArrayList<SCSChannelConfig>();
		// Starts with an empty list of public channel configs, so only the private channel built
		// from the test config is used.
		NGMConnectionService service = new CFConnectionService(prop, createTestConfig(), publicConfig);
		PrivateChannel channel = service.getPrivateChannel();
		
		channel.requestLogin("changeme");
		log.info("Is channel connected " + channel.isConnected());
		LoggerFactory.getLogger("global").info("Is Channel Connected " + channel.isConnected());
		// Keeps the main thread alive for five seconds after the login request so that its
		// activity can be logged; an interrupt only swaps the logger.
		try {
			Thread.sleep(5000);
		} catch (InterruptedException ex) {
			log = LoggerFactory.getLogger("global");
		}
	}
}
