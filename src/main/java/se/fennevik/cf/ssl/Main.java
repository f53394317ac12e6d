/*
 * Starts the proxy from the command line. It parses the arguments into a Config, wraps the remote
 * address, SSL flag and bind port in an SCSChannelConfig, and starts an SSLProxy whose events are
 * printed to standard output. The main thread then waits on a local lock that nothing notifies,
 * which keeps the process running.
 */
package se.fennevik.cf.ssl;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HandshakeCompletedEvent;

import se.fennevik.args.StandardCmdLineParser;
import se.fennevik.cf.fms.service.ChannelConfig;
import se.fennevik.cf.scs.SCSChannelConfig;

public class Main {

	public static void main(String[] args) throws Exception{
		
		System.out.println(args.length+" arguments");
		for(String s : args) {
			System.out.println(s);
		}

		// The anonymous subclass supplies the usage and version text; the version comes from the
		// versionstring key of the se.fennevik.cf.ssl.bundle resource bundle.
		StandardCmdLineParser cmdLineParser = new StandardCmdLineParser(
				new Class[]{Config.class}) {
			protected void printUsage() {
				printVersion();
				System.out.println("Usage: SSLProxy [option]");
			}

			protected void printVersion() {
				System.out.println(ResourceBundle.getBundle("se.fennevik.cf.ssl.bundle").getString("versionstring"));
			}

		};
		
		Config config = new Config();
		cmdLineParser.parse(args, true, new Object[]{config});

		int port = config.getRemotePort();
		String host = config.getRemoteHost();
		boolean useSSL = config.getUseSSL();
		int bindPort = config.getBindPort();

		// Only one forwarding address is given, built from the remote host and port options.
		List<ChannelConfig.Address> addresses = new ArrayList<ChannelConfig.Address>();
		ChannelConfig.Address address = new ChannelConfig.Address(host,port);
		addresses.add(address);
		
		SCSChannelConfig cfg = new SCSChannelConfig("SSLProxy", 
				addresses, 
				"", 
				"", 
				"", 
				"", 
				false,
				useSSL,
				bindPort);

		
		MyListener hListener = new MyListener();
		
		// Both the logger and the handler are set to ALL because either level alone would still
		// filter records. Together they print everything the java.util.logging logger named after
		// SSLProxy receives.
		ConsoleHandler ch = new ConsoleHandler();
		Logger.getLogger(SSLProxy.class.getName()).addHandler(ch);
		Logger.getLogger(SSLProxy.class.getName()).setLevel(Level.ALL);
		ch.setLevel(Level.ALL);
		
		System.out.println("SSLProxy will listen to port "+bindPort);
		SSLProxy ctrl = new SSLProxy(cfg, hListener);
		ctrl.start();
		
		System.out.println("SSL Proxy will proxy to "+host+":"+port);
		Object o = new Object();
		synchronized (o) {
			o.wait();	
		}
	}

	/**
	 * Prints each proxy event to standard output; error shows only the exception message, not its
	 * stack trace.
	 */
	public static class MyListener implements SSLProxyListener {

		@Override
		public void handshakeCompleted(HandshakeCompletedEvent hce) {
			System.out.println("SSL Handshake OK :-)");
		}

		@Override
		public void connected(SSLProxy source, String description) {
			System.out.println("Connected "+description);
		}

		@Override
		public void disconnected(SSLProxy source, String description) {
			System.out.println("Disconnected "+description);
		}

		@Override
		public void error(SSLProxy source, Exception e) {
			System.out.println("Proxy Error "+e.getMessage());
		}

		@Override
		public void portBounded(SSLProxy source) {
			System.out.println("Proxy Started");
		}

		@Override
		public void stopped(SSLProxy source) {
			System.out.println("Proxy Stopped");
		}
	}

	
}
