// The exchange stand-in: a handler of application messages and of commands typed on standard input.
package exchange.stub;

import java.io.IOException;

import se.fennevik.fix.messages.StandardHeader;

/**
 * Answers the application messages of one kind of request (public or private). Handlers are
 * registered in {@code ExchangeStub.handlers}; the first that returns true has taken the message.
 */
public interface Handler {

	/**
	 * Answers an application message received on a logged-on connection, replying with
	 * {@link Conn#send(StandardHeader)}. Runs on the connection's reader thread.
	 *
	 * @return false if the message is not this handler's
	 */
	boolean handle(Conn conn, StandardHeader msg) throws IOException;

	/**
	 * A line typed on the stand-in's standard input, split at blanks; pushes go out with
	 * {@link ExchangeStub#push(String, StandardHeader)}.
	 *
	 * @return false if the command is not this handler's
	 */
	default boolean command(ExchangeStub exchange, String[] words) {
		return false;
	}
}
