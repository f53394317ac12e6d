// The exchange stand-in: its session layer, one client connection (Logon, sequence numbers, heartbeats, Logout, dispatch).
package exchange.stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.fix.messages.Heartbeat;
import se.fennevik.fix.messages.Logon;
import se.fennevik.fix.messages.Logout;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.fix.messages.TestRequest;
import se.fennevik.marketmodel.SessionLogoutStatus;

/**
 * One client connection, served by its own reader thread. The wire is the engine's: one
 * ObjectOutputStream each way (created and flushed before the input stream), one StandardHeader
 * per writeObject, reset and flush after each. The first message must be a Logon: it is checked
 * against the user's record (user, password, local = SenderCompID, remote = TargetCompID) and
 * against the user's {@link UserSession}: with reset both numbers start at 1 again; without, the
 * client's MsgSeqNum must not be below the number expected, and its NextExpectedMsgSeqNum not above
 * the next number to send; lower, the messages it missed are sent again after the Logon answer.
 * A refusal is a Logout numbered 0 (counted by neither side) with a SessionStatus, then the
 * connection closes. Then: TestRequest is answered by a Heartbeat, Logout by a Logout with
 * SESSION_LOGOUT_COMPLETE and the end of the connection, any other message goes to the handlers.
 */
public final class Conn implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(Conn.class.getName());

	private final ExchangeStub exchange;
	private final Socket socket;
	/** Written under this object's lock. */
	private ObjectOutputStream out;
	private volatile UserSession session;
	private volatile boolean closed;

	Conn(ExchangeStub exchange, Socket socket) {
		this.exchange = exchange;
		this.socket = socket;
	}

	public ExchangeStub getExchange() {
		return exchange;
	}

	/** The session of the logged-on user; null before the Logon is accepted. */
	public UserSession getSession() {
		return session;
	}

	/** The logged-on user's record (name, password, local, remote). */
	public ExchangeData.Rec getUser() {
		return session.user;
	}

	@Override
	public void run() {
		try {
			synchronized (this) {
				out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				out.flush();
			}
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
			while (!closed) {
				Object o = in.readObject();
				if (!(o instanceof StandardHeader)) {
					log.warn("Not a message: {}", o);
					break;
				}
				received((StandardHeader) o);
			}
		} catch (IOException | ClassNotFoundException e) {
			if (!closed)
				log.info("Connection of {} ends: {}", session == null ? "(no user)" : getUser().get("name"), e.toString());
		} finally {
			close();
		}
	}

	private void received(StandardHeader msg) throws IOException {
		UserSession s = session;
		if (s == null) {
			if (msg instanceof Logon) {
				logon((Logon) msg);
			} else {
				log.warn("First message is no Logon: {}", msg.getClass().getSimpleName());
				close();
			}
			return;
		}
		synchronized (s) {
			if (msg.getMsgSeqNum() != s.nextExpectedSeqNum)
				log.warn("{}: expected MsgSeqNum {}, got {}", s.user.get("name"), s.nextExpectedSeqNum, msg.getMsgSeqNum());
			s.nextExpectedSeqNum = msg.getMsgSeqNum() + 1;
		}
		if (msg instanceof Logout) {
			Logout answer = new Logout();
			answer.setSessionStatus(SessionLogoutStatus.SESSION_LOGOUT_COMPLETE);
			send(answer);
			log.info("{} logged out", s.user.get("name"));
			close();
		} else if (msg instanceof TestRequest) {
			Heartbeat hb = new Heartbeat();
			hb.setTestReqID(((TestRequest) msg).getTestReqID());
			send(hb);
		} else if (msg instanceof Logon) {
			log.warn("{}: Logon while logged on", s.user.get("name"));
			close();
		} else if (!(msg instanceof Heartbeat)) {
			for (Handler h : exchange.handlers)
				if (h.handle(this, msg))
					return;
			log.warn("No handler for {}", msg.getClass().getSimpleName());
		}
	}

	private void logon(Logon logon) {
		ExchangeData.Rec u = exchange.data.user(logon.getUsername());
		if (u == null || !u.get("password").equals(logon.getPassword()) || !u.get("local").equals(logon.getSenderCompID())
				|| !u.get("remote").equals(logon.getTargetCompID())) {
			refuse(logon, SessionLogoutStatus.INVALID_USERNAME_OR_PASSWORD, "Unknown user, wrong password or wrong names");
			return;
		}
		UserSession s = exchange.session(u);
		boolean reset = logon.getResetSeqNumFlag();
		int num = logon.getMsgSeqNum();
		int next = Math.max(1, logon.getNextExpectedMsgSeqNum());
		Conn old;
		int end;
		synchronized (s) {
			SessionLogoutStatus refusal = null;
			if (reset && num != 1)
				refusal = SessionLogoutStatus.INITIATIORS_MSGSEQNUM_MUST_BE_EQUAL_TO_ONE_WHEN_RESETTING;
			else if (reset)
				s.reset();
			else if (num < s.nextExpectedSeqNum)
				refusal = SessionLogoutStatus.INITIATORS_MSGSEQNUM_IS_TOO_LOW;
			else if (next > s.nextSendSeqNum)
				refusal = SessionLogoutStatus.INITIATORS_NEXTEXPECTEDMSGSEQNUM_IS_TOO_HIGH;
			if (refusal != null) {
				refuse(logon, refusal, "Expected MsgSeqNum " + s.nextExpectedSeqNum + ", next to send " + s.nextSendSeqNum);
				return;
			}
			old = s.conn;
			s.conn = this;
			session = s;
			s.nextExpectedSeqNum = num + 1;
			end = s.nextSendSeqNum;
			Logon answer = new Logon();
			answer.setResetSeqNumFlag(reset);
			answer.setHeartBtInt(logon.getHeartBtInt());
			answer.setNextExpectedMsgSeqNum(num + 1);
			send(answer);
			for (int n = next; n < end; n++)
				write(resent(s.sent.get(n - 1)));
		}
		if (old != null)
			old.close();
		log.info("{} logged on ({}), MsgSeqNum {}, resent {}", u.get("name"), reset ? "reset" : "resume", num,
				Math.max(0, end - next));
	}

	/** A session message is sent again as a Heartbeat with its number. */
	private StandardHeader resent(StandardHeader msg) {
		if (!(msg instanceof Logon || msg instanceof Logout || msg instanceof TestRequest))
			return msg;
		Heartbeat hb = new Heartbeat();
		hb.setMsgSeqNum(msg.getMsgSeqNum());
		hb.setSenderCompID(msg.getSenderCompID());
		hb.setTargetCompID(msg.getTargetCompID());
		hb.setTargetSubID(msg.getTargetSubID());
		hb.setSendingTime(msg.getSendingTime());
		return hb;
	}

	private void refuse(Logon logon, SessionLogoutStatus status, String text) {
		log.info("Logon of {} refused: {} ({})", logon.getUsername(), status, text);
		Logout answer = new Logout();
		answer.setSessionStatus(status);
		answer.setText(text);
		answer.setSenderCompID(logon.getTargetCompID());
		answer.setTargetCompID(logon.getSenderCompID());
		answer.setTargetSubID(logon.getUsername());
		answer.setSendingTime(micros());
		write(answer);
		close();
	}

	/**
	 * Sends a message to this connection's user: numbered, with the header of the session and
	 * SendingTime in microseconds. Dropped (and logged) when the connection is no longer the
	 * user's; a message not written is sent again when the user resumes.
	 */
	public void send(StandardHeader msg) {
		UserSession s = session;
		synchronized (s) {
			if (s.conn != this) {
				log.warn("{} dropped: connection of {} is closed", msg.getClass().getSimpleName(), s.user.get("name"));
				return;
			}
			msg.setMsgSeqNum(s.nextSendSeqNum++);
			msg.setSenderCompID(s.user.get("remote"));
			msg.setTargetCompID(s.user.get("local"));
			msg.setTargetSubID(s.user.get("name"));
			msg.setSendingTime(micros());
			s.sent.add(msg);
			write(msg);
		}
	}

	private synchronized void write(StandardHeader msg) {
		if (closed)
			return;
		try {
			out.writeObject(msg);
			out.reset();
			out.flush();
		} catch (IOException e) {
			log.info("Write failed: {}", e.toString());
			close();
		}
	}

	private static long micros() {
		Instant now = Instant.now();
		return now.getEpochSecond() * 1000000L + now.getNano() / 1000;
	}

	/** Closes the connection; the user's session stays for a resume. */
	public void close() {
		synchronized (this) {
			if (closed)
				return;
			closed = true;
		}
		try {
			socket.close();
		} catch (IOException e) {
			// closed anyway
		}
		UserSession s = session;
		if (s != null) {
			synchronized (s) {
				if (s.conn == this)
					s.conn = null;
			}
		}
		exchange.closed(this);
	}
}
