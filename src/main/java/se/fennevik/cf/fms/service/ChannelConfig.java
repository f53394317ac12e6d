package se.fennevik.cf.fms.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Configuration used for setting up a Channel.
 *
 */
public class ChannelConfig {

	private String id;
	private String localName;
	private String remoteName;
	private String user;
	private String password;
	private boolean useSessionPass;
	/**
	 * Enabled unless a constructor is given false.
	 */
	private boolean isEnabled = true;
	private List<Address> addressAlternatives = new ArrayList<Address>();

    private static final String CHANNEL_DISABLED_STRING = " [disabled]";

	/**
	 * Represents an address and port pair. Used to connect to a specific IP.
	 *
	 */
	public static class Address {
		private String host;
		private int port;

		/**
		 * Constructs a new Address.
		 *
		 * @param host
		 * 		Address / IP domain name
		 * @param port
		 * 		Port
		 */
		public Address(String host, int port) {
			this.host = host;
			this.port = port;
		}

		/**
		 * Get host / IP domain name.
		 *
		 * @return
		 * 		host / IP domain name
		 */
		public String getHost() {
			return host;
		}

		/**
		 * Get port.
		 *
		 * @return
		 * 		port
		 */
		public int getPort() {
			return port;
		}

		/**
		 * Set host or IP domain name.
		 *
		 * @param host
		 * 		new host / IP domain name
		 */
		public void setHost(String host) {
			this.host = host;
		}

		/**
		 * Set port.
		 *
		 * @param port
		 * 		new port
		 */
		public void setPort(int port) {
			this.port = port;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Address) {
				Address rhs = (Address)obj;
				return port == rhs.port && host.equals(rhs.host);
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Built from the same host and port that equals compares; e.g. host "h" and port 80
			// hash as the string "h80".
			return (host+port).hashCode();
		}

		@Override
		public String toString() {
			return getHost()+":"+getPort();
		}
	}

	/**
	 * Constructs a new ChannelConfig.
	 *
	 * @param id
	 * 		Channel id
	 * @param adr
	 * 		List of addresses to use
	 * @param localName
	 * 		Name of local sender
	 * @param remoteName
	 * 		Name of remote target
	 * @param user
	 * 		Name of user
	 * @param password
	 * 		Password for user / login
	 * @param useSessionPass
	 *      Flag indicating if sessions will use session passwords for this channel.
	 * @param isEnabled
	 *      Flag indicating if this channel is enabled.
	 */
	public ChannelConfig(String id, List<ChannelConfig.Address> adr, String localName, String remoteName, String user, String password, boolean useSessionPass, boolean isEnabled) {
		this.id = id;
		// Stores the given list itself, so later changes to it by the caller show through
		// getAddresses().
		this.addressAlternatives = adr;
		this.localName = localName;
		this.remoteName = remoteName;
		this.user = user;
		this.password = password;
		this.useSessionPass = useSessionPass;
		this.isEnabled = isEnabled;
	}

	/**
	 * Construct a new ChannelConfig by copying from another ChannelConfig.
	 *
	 * @param cfg
	 * 		Other ChannelConfig to copy settings from
	 */
	public ChannelConfig(ChannelConfig cfg) {
        // The address list is passed on by reference, so the copy and the original share one list.
        this(cfg.getId(), cfg.getAddresses(), cfg.getLocalName(), cfg.getRemoteName(), cfg.getUser(), cfg.getPassword(), cfg.getUseSessionPass(), cfg.isEnabled());
	}
    /**
     * Constructs a new ChannelConfig which is enabled.
     *
     * @param id
     * 		Channel id
     * @param adr
     * 		List of addresses to use
     * @param localName
     * 		Name of local sender
     * @param remoteName
     * 		Name of remote target
     * @param user
     * 		Name of user
     * @param password
     * 		Password for user / login
     * @param useSessionPass
     *      Flag indicating if sessions will use session passwords for this channel.
     */
    public ChannelConfig(String id, List<ChannelConfig.Address> adr, String localName, String remoteName, String user, String password, boolean useSessionPass) {
        this(id, adr, localName, remoteName, user, password, useSessionPass, true);
    }

	/**
	 * Provides the String ID for this Channel (may also be a number...)
	 *
	 * @return String ID for this Channel
	 */
	public String getId() {
		return id;
	}

	/**
	 * Get list of addresses to use for this Channel
	 *
	 * @return list of addresses to use
	 */
	public List<Address> getAddresses() {
		return addressAlternatives;
	}

	/**
	 * Get name for the local sender.
	 *
	 * @return name of local sender
	 */
	public String getLocalName() {
		return localName;
	}

	/**
	 * Get name for the remote target.
	 *
	 * @return name of remote target
	 */
	public String getRemoteName() {
		return remoteName;
	}

	/**
	 * Get name of user
	 *
	 * @return name of user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Get password for user / login
	 *
	 * @return password for user / login
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Determine if sessions for this Channel are supposed to use a session based password.
	 *
	 * @return True if a session based password is used, false otherwise.
	 */
	public boolean getUseSessionPass() {
		return useSessionPass;
	}

	/**
	 * Determine if this channel is currently enabled.
	 *
	 * @return True if enabled, otherwise false.
	 */
	public boolean isEnabled() {
		return isEnabled;
	}
	/**
	 * Set ID for this ChannelConfig
	 *
	 * @param id
	 * 		New ID
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * Set list of addresses to use
	 *
	 * @param adr
	 * 		New list of addresses
	 */
	public void setAdr(List<Address> adr) {
		this.addressAlternatives = adr;
	}

	/**
	 * Set name of local sender
	 *
	 * @param localName
	 * 		New name of local sender
	 */
	public void setLocalName(String localName) {
		this.localName = localName;
	}

	/**
	 * Set name of remote target
	 *
	 * @param remoteName
	 * 		New name of remote target
	 */
	public void setRemoteName(String remoteName) {
		this.remoteName = remoteName;
	}

	/**
	 * Set name of user
	 *
	 * @param user
	 * 		New name of user
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Set password for user / login
	 *
	 * @param password
	 * 		New password for user / login
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Set if channel is to use session based password (session password = contract password + session password).
	 *
	 * @param _useSessionPass
	 *      True to use a session based password, false otherwise
	 */
	public void setUseSessionPass(boolean _useSessionPass){
		this.useSessionPass = _useSessionPass;
	}

	/**
	 * Set if this session is enabled for communication or not. A disabled channel gets
	 * a marker appended to its ID, which is removed again when it is enabled.
	 *
	 * @param enabled Set to true to enable, false to disable the session.
	 */
    public void setEnabled(boolean enabled) {
        // The id changes with the flag: "A" disabled becomes "A [disabled]", and enabled again
        // becomes "A". The marker is added only on a true-to-false change, so disabling twice does
        // not add it twice.
        if(isEnabled && !enabled) {
            id += CHANNEL_DISABLED_STRING;
        }
        else if(!isEnabled && enabled && id.endsWith(CHANNEL_DISABLED_STRING)) {
            // Remove it
            id = id.substring(0, id.length()-CHANNEL_DISABLED_STRING.length());
        }
        isEnabled = enabled;
    }

	/**
	 * Creates and new ID Comparator which can be used to sort a list of ChannelConfig
	 * instances by ID.
	 *
	 * @return
	 * 		New ID Comparator
	 */
	public static IDComparator createIDComparator() {
		return new IDComparator();
	}

    /**
     * Compares this ChannelConfig to another ChannelConfig.
     */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ChannelConfig) {
			ChannelConfig rhs = (ChannelConfig)obj;
			return id.equals(rhs.id) &&
				user.equals(rhs.user) &&
				password.equals(rhs.password) &&
				localName.equals(rhs.localName) &&
				remoteName.equals(rhs.remoteName) &&
                useSessionPass == rhs.useSessionPass &&
                isEnabled == rhs.isEnabled &&
				addressAlternatives.equals(rhs.addressAlternatives);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses only id, which equals also compares, so equal configs always get equal hash codes.
		return id.hashCode();
	}

	/**
     * Compares ChannelConfig instances by ID for sorting.
     *
     */
    public static class IDComparator implements Comparator<ChannelConfig> {
        @Override
        public int compare(ChannelConfig lhs, ChannelConfig rhs) {
            // Compares lower-cased ids, so ordering ignores case: "b" sorts after "A".
            return lhs.id.toLowerCase().compareTo(rhs.id.toLowerCase());
        }
    }
}
