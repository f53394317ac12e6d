/*
 * Extends the shared channel config with an SSL flag and port. It can copy itself into a config
 * that points only at localhost on a given port.
 */
package se.fennevik.cf.scs;

import java.util.ArrayList;
import java.util.List;

import se.fennevik.cf.fms.service.ChannelConfig;

public class SCSChannelConfig extends ChannelConfig {

  // flag to use SSL
  private final boolean useSSL;
	private final int sslPort;

  public SCSChannelConfig(	String id, 
	  										List<Address> adr, 
	  										String localName, 
	  										String remoteName, 
	  										String user, 
	  										String password,
	  										boolean useSessionPass,
	  										boolean useSSL,
	  										int sslPort) {
    super(id, adr, localName, remoteName, user, password, useSessionPass);
    this.useSSL = useSSL;
    this.sslPort = sslPort;
  }

  /**
   * Copy constructor: the superclass copies the shared fields, and the SSL fields are read through
   * the source's getters.
   */
  public SCSChannelConfig(SCSChannelConfig cfg) {
    super(cfg);
    this.useSSL = cfg.getUseSSL();
    this.sslPort = cfg.getSSLBindPort();
  }

  public boolean   getUseSSL() { return useSSL; }
  public int getSSLBindPort() { return sslPort; }

  /**
   * Builds a copy whose address list is replaced by one localhost entry with the given port,
   * keeping this config's SSL flag and port. The copy gets a new list, so this config's addresses
   * are not touched.
   */
  public SCSChannelConfig createLocalhostConfig(int port) {
    SCSChannelConfig local = new SCSChannelConfig(this);
    List<Address> localAddresses = new ArrayList<Address>(1);
    localAddresses.add(new Address("localhost", port));
    local.setAdr(localAddresses);
    return local;
  }
}
