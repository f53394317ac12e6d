// Stand-in for the maker's FIX engine: a FIX session to the exchange over one TCP connection, messages travelling as serialized Java objects.
package se.fennevik.fixt.engine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;

import se.fennevik.fix.messages.Heartbeat;
import se.fennevik.fix.messages.Logon;
import se.fennevik.fix.messages.Logout;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.fix.messages.TestRequest;
import se.fennevik.marketmodel.SessionLogoutStatus;

/**
 * The wire: each side writes one ObjectOutputStream of messages (StandardHeader objects) and
 * reads the other's; each side creates and flushes its output stream before it opens its input
 * stream. The client's first message is a Logon; the server answers with a Logon (accepted) or a
 * Logout (refused) and closes. Every message of a side is numbered in MsgSeqNum, 1 after a reset,
 * one up per message; the receiver expects exactly the next number (a Logout is taken whatever
 * its number). Heartbeats go out when nothing was sent for the heartbeat interval, a TestRequest
 * when nothing was received for 1.2 intervals, and the connection is closed with TIMEOUT when the
 * TestRequest is not answered within another interval.
 */
public class Session {

	/** Heartbeat interval in seconds, sent in the Logon; also the wait for a Logon or Logout answer. */
	private static final int HEARTBEAT_INTERVAL = 30;
	private static final int CONNECT_TIMEOUT_MS = 10000;

	private final Com com;
	private final String localName;
	private final String remoteName;
	private volatile String userName;
	private volatile String password;
	private volatile String label;

	/** Changed only under the session's lock. */
	private volatile int nextSendSeqNum = 1;
	private volatile int nextExpectedSeqNum = 1;
	private volatile SessionState state = SessionState.OFFLINE;
	/** The open connection; set and cleared under the session's lock. */
	private volatile Connection connection;
	private volatile boolean disposed;

	public Session(Com com, String localName, String remoteName) {
		this.com = com;
		this.localName = localName;
		this.remoteName = remoteName;
	}

	/**
	 * Restores a session written by {@link #store(ObjectOutputStream)}.
	 */
	public Session(Com com, ObjectInputStream in) throws IOException, ClassNotFoundException {
		this(com, (String) in.readObject(), (String) in.readObject());
		userName = (String) in.readObject();
		password = (String) in.readObject();
		label = (String) in.readObject();
		nextSendSeqNum = in.readInt();
		nextExpectedSeqNum = in.readInt();
	}

	/**
	 * Writes names, user, password, label and both sequence numbers.
	 */
	public void store(ObjectOutputStream out) throws IOException {
		out.writeObject(localName);
		out.writeObject(remoteName);
		out.writeObject(userName);
		out.writeObject(password);
		out.writeObject(label);
		out.writeInt(nextSendSeqNum);
		out.writeInt(nextExpectedSeqNum);
	}

	public String getLocalName() {
		return localName;
	}

	public String getRemoteName() {
		return remoteName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/** The number the next message sent will carry. */
	public int getNextSendSeqNum() {
		return nextSendSeqNum;
	}

	/** The number the next message received must carry. */
	public int getNextExpectedSeqNum() {
		return nextExpectedSeqNum;
	}

	public SessionState getState() {
		return state;
	}

	/**
	 * Connects and logs on, with reset starting both sequence numbers at 1. Returns at once; the
	 * outcome comes as onSessionLogin, or onSessionLogout and/or onSessionDisconnect.
	 *
	 * @throws IOException if the session is not OFFLINE or is disposed
	 */
	public synchronized void login(InetSocketAddress address, boolean reset) throws IOException {
		if (disposed)
			throw new IOException("Session " + label + " is disposed");
		if (state != SessionState.OFFLINE)
			throw new IOException("Session " + label + " is not offline: " + state);
		if (reset) {
			nextSendSeqNum = 1;
			nextExpectedSeqNum = 1;
		}
		state = SessionState.LOGGING_IN;
		connection = new Connection(address, reset);
		Thread t = new Thread(connection, "Session " + label);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Sends a Logout; the server's Logout answers it and the connection is closed.
	 *
	 * @throws IOException if the session is not ONLINE
	 */
	public synchronized void logout() throws IOException {
		if (state != SessionState.ONLINE)
			throw new IOException("Session " + label + " is not online: " + state);
		state = SessionState.LOGGING_OUT;
		connection.stateSince = System.currentTimeMillis();
		connection.send(header(new Logout()));
	}

	/**
	 * Sends an application message, giving it the next sequence number. A failing connection is
	 * closed and reported by onSessionDisconnect.
	 *
	 * @throws IOException if the session is not ONLINE
	 */
	public synchronized void write(StandardHeader msg) throws IOException {
		if (state != SessionState.ONLINE)
			throw new IOException("Session " + label + " is not online: " + state);
		connection.send(msg);
	}

	/**
	 * Closes the connection, if any, at once; reported as LOCAL_DISCONNECT.
	 */
	public void disconnect() {
		Connection c = connection;
		if (c != null)
			c.close(DisconnectStatus.LOCAL_DISCONNECT);
	}

	/**
	 * Disconnects; the session cannot log on again.
	 */
	public void dispose() {
		disposed = true;
		disconnect();
	}

	private StandardHeader header(StandardHeader msg) {
		msg.setSenderCompID(localName);
		msg.setSenderSubID(userName);
		msg.setTargetCompID(remoteName);
		msg.setSendingTime(System.currentTimeMillis());
		return msg;
	}

	/**
	 * One connection: its reader thread connects, sends the Logon and handles what arrives; a
	 * timer checks heartbeats and answer times every second.
	 */
	private final class Connection implements Runnable {
		private final Socket socket = new Socket();
		private final InetSocketAddress address;
		private final boolean reset;
		private final AtomicReference<DisconnectStatus> endStatus = new AtomicReference<DisconnectStatus>();
		// The fields below are used under the session's lock.
		private ObjectOutputStream out;
		private ScheduledFuture<?> checker;
		private long lastSent;
		private long lastReceived;
		/** When the Logon or the Logout was sent. */
		private long stateSince;
		/** When the unanswered TestRequest was sent, or 0. */
		private long testRequestSent;
		/** The number of the server's Logon while missed messages are retransmitted. */
		private int retransmitEnd;
		private boolean logoutReceived;

		Connection(InetSocketAddress address, boolean reset) {
			this.address = address;
			this.reset = reset;
		}

		@Override
		public void run() {
			boolean connected = false;
			try {
				socket.connect(address, CONNECT_TIMEOUT_MS);
				connected = true;
				synchronized (Session.this) {
					if (connection != this)
						return;
					out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream(), com.getBufSize()));
					Logon logon = new Logon();
					logon.setUsername(userName);
					logon.setPassword(password);
					logon.setResetSeqNumFlag(reset);
					logon.setHeartBtInt(HEARTBEAT_INTERVAL);
					logon.setNextExpectedMsgSeqNum(nextExpectedSeqNum);
					stateSince = System.currentTimeMillis();
					lastReceived = stateSince;
					send(header(logon));
					checker = com.everySecond(this::check);
				}
				ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream(), com.getBufSize()));
				while (endStatus.get() == null)
					received(in.readObject());
			} catch (UnknownHostException e) {
				close(DisconnectStatus.UNRESOLVED_ADDRESS);
			} catch (ConnectException e) {
				close(DisconnectStatus.CONNECTION_REFUSED);
			} catch (SocketTimeoutException e) {
				close(DisconnectStatus.TIMEOUT);
			} catch (ClassNotFoundException | ObjectStreamException e) {
				close(DisconnectStatus.INVALID_MESSAGE_RECEIVED);
			} catch (EOFException | SocketException e) {
				close(!connected ? DisconnectStatus.GENERIC_IO_ERROR
						: logoutReceived ? DisconnectStatus.LOGOUT : DisconnectStatus.REMOTE_DISCONNECT);
			} catch (IOException e) {
				close(DisconnectStatus.GENERIC_IO_ERROR);
			} finally {
				close(DisconnectStatus.GENERIC_IO_ERROR);
				com.fire(l -> l.onSessionDisconnect(Session.this, endStatus.get()));
			}
		}

		/**
		 * Closes the socket; the first status given is the one reported. The session is OFFLINE
		 * from here on.
		 */
		void close(DisconnectStatus status) {
			if (!endStatus.compareAndSet(null, status))
				return;
			try {
				socket.close();
			} catch (IOException e) {
				// closed anyway
			}
			synchronized (Session.this) {
				if (checker != null)
					checker.cancel(false);
				if (connection == this) {
					connection = null;
					state = SessionState.OFFLINE;
				}
			}
		}

		/**
		 * Numbers and writes a message; called under the session's lock.
		 */
		void send(StandardHeader msg) {
			msg.setMsgSeqNum(nextSendSeqNum++);
			try {
				out.writeObject(msg);
				out.reset();
				out.flush();
				lastSent = System.currentTimeMillis();
			} catch (SocketException e) {
				close(logoutReceived ? DisconnectStatus.LOGOUT : DisconnectStatus.REMOTE_DISCONNECT);
			} catch (IOException e) {
				close(DisconnectStatus.GENERIC_IO_ERROR);
			}
		}

		private void received(Object o) {
			if (!(o instanceof StandardHeader)) {
				close(DisconnectStatus.INVALID_MESSAGE_RECEIVED);
				return;
			}
			StandardHeader msg = (StandardHeader) o;
			synchronized (Session.this) {
				if (connection != this)
					return;
				lastReceived = System.currentTimeMillis();
				testRequestSent = 0;
				if (msg instanceof Logout) {
					loggedOut((Logout) msg);
				} else if (state == SessionState.LOGGING_IN) {
					if (msg instanceof Logon && msg.getMsgSeqNum() >= nextExpectedSeqNum)
						loggedOn((Logon) msg);
					else
						close(DisconnectStatus.INVALID_MESSAGE_RECEIVED);
				} else if (msg.getMsgSeqNum() != nextExpectedSeqNum || msg instanceof Logon) {
					close(DisconnectStatus.INVALID_MESSAGE_RECEIVED);
				} else {
					++nextExpectedSeqNum;
					if (msg instanceof TestRequest) {
						Heartbeat hb = new Heartbeat();
						hb.setTestReqID(((TestRequest) msg).getTestReqID());
						send(header(hb));
					} else if (msg instanceof Heartbeat) {
						com.fire(l -> l.onHandledMessageReceived(Session.this, msg));
					} else {
						com.fire(l -> l.onMessageReceived(Session.this, msg));
					}
					if (state == SessionState.MESSAGE_RETRANSMIT && nextExpectedSeqNum == retransmitEnd) {
						nextExpectedSeqNum = retransmitEnd + 1;
						online();
					}
				}
			}
		}

		/**
		 * The server's Logon answer; messages numbered below it were missed and come next.
		 */
		private void loggedOn(Logon logon) {
			com.fire(l -> l.onHandledMessageReceived(Session.this, logon));
			if (logon.getMsgSeqNum() == nextExpectedSeqNum) {
				++nextExpectedSeqNum;
				online();
			} else {
				retransmitEnd = logon.getMsgSeqNum();
				state = SessionState.MESSAGE_RETRANSMIT;
			}
		}

		private void online() {
			state = SessionState.ONLINE;
			com.fire(l -> l.onSessionLogin(Session.this, reset));
		}

		/**
		 * A Logout ends the connection; one that starts a logout while online is answered first.
		 */
		private void loggedOut(Logout logout) {
			if (logout.getMsgSeqNum() == nextExpectedSeqNum)
				++nextExpectedSeqNum;
			logoutReceived = true;
			SessionLogoutStatus status = logout.getSessionStatus();
			com.fire(l -> l.onHandledMessageReceived(Session.this, logout));
			if (status != null)
				com.fire(l -> l.onSessionLogout(Session.this, status));
			if (state == SessionState.ONLINE || state == SessionState.MESSAGE_RETRANSMIT)
				send(header(new Logout()));
			close(state == SessionState.LOGGING_IN && status == SessionLogoutStatus.INVALID_USERNAME_OR_PASSWORD
					? DisconnectStatus.AUTHENTICATION_FAILED : DisconnectStatus.LOGOUT);
		}

		/**
		 * Every second: the Logon and Logout answers are awaited one interval; when online,
		 * heartbeats and test requests keep the connection checked.
		 */
		private void check() {
			synchronized (Session.this) {
				if (connection != this)
					return;
				long now = System.currentTimeMillis();
				long interval = HEARTBEAT_INTERVAL * 1000L;
				if (state == SessionState.LOGGING_IN || state == SessionState.LOGGING_OUT) {
					if (now - stateSince > interval)
						close(DisconnectStatus.TIMEOUT);
					return;
				}
				if (testRequestSent != 0) {
					if (now - testRequestSent > interval) {
						close(DisconnectStatus.TIMEOUT);
						return;
					}
				} else if (now - lastReceived > interval * 6 / 5) {
					TestRequest tr = new TestRequest();
					tr.setTestReqID("TEST-" + now);
					send(header(tr));
					testRequestSent = now;
				}
				if (now - lastSent >= interval)
					send(header(new Heartbeat()));
			}
		}
	}
}
