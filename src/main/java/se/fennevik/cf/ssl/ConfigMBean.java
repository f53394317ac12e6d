/*
 * Read-only view of the four settings that Config implements.
 */
package se.fennevik.cf.ssl;

public interface ConfigMBean {
	public int getBindPort();
	public int getRemotePort();
	public String getRemoteHost();
	public boolean getUseSSL();
}
