// Stand-in for the maker's FAST library: the session control protocol's Alert message (this engine sends none).
package se.fennevik.fast.scp.messages;

import java.io.Serializable;

public class Alert implements Serializable {

	private static final long serialVersionUID = 1L;
}
