/*
 * Holds the proxy's settings: the port to listen on, the host and port to forward to, and whether
 * SSL is used. Each field carries a ConfigOption annotation so a command-line parser can fill it,
 * as Main does before reading the values back through the getters declared in ConfigMBean.
 */
package se.fennevik.cf.ssl;

import se.fennevik.args.ConfigOption;
import se.fennevik.args.OptionsHelper;

	public class Config implements ConfigMBean{
		
		@ConfigOption(optional = true, defaultValue = "447", description = "Port to bind to and listen for incoming connection.")
		private int bindPort;
		
		@ConfigOption(optional = false, description = "Host to forward connection to.")
		private String remoteHost;
		
		@ConfigOption(optional = false, defaultValue = "20210", description = "Port to forward connection to.")
		private int remotePort;
		
		@ConfigOption(optional = true, defaultValue = "true", description = "Use SSL or plain")
		private boolean useSSL;
		
		
		@Override
		public boolean getUseSSL() {
			return useSSL;
		}
		/**
		 * Setters are not declared in ConfigMBean, so only the getters are visible through that
		 * interface.
		 */
		public void setUseSSL(boolean ssl){
			useSSL = ssl;
		}
		
		
		@Override
		public int getBindPort() {
			return bindPort;
		}
		public void setBindPort(int port) {
			bindPort = port;
		}
		
		@Override
		public String getRemoteHost() {
			return remoteHost;
		}
		public void setRemoteHost(String remoteHost) {
			this.remoteHost = remoteHost;
		}
		
		@Override
		public int getRemotePort() {
			return remotePort;
		}
		public void setRemotePort(int remotePort) {
			this.remotePort = remotePort;
		}
		
		@Override
		public String toString(){
			return OptionsHelper.toString(this);
		}
	}
