/*
 * Describes a request that can be sent, is tracked by a Status and is observed through added
 * RequestCallback listeners. Both the sent object and the response object are market-model wraps.
 */
package se.fennevik.cf.scs;

import se.fennevik.cf.fms.service.MarketModelWrap;

public interface Requester {
  /**
   * The predicates overlap: ERROR_SENDING counts as both sent and failed, ERROR_CREATING is failed
   * but not sent, and MISSING_DUE_TO_RESYNC counts as pending though not sent.
   */
  public enum Status {
    NOT_SENT,
    PENDING_RESPONSE,
    SUCCESS,
    REJECTED,
    ERROR_CREATING,
    ERROR_SENDING,
    MISSING_DUE_TO_RESYNC;

    /**
     * Only NOT_SENT permits sending, so by this check a request in any other state, including a
     * failed one, cannot be sent again.
     */
    public boolean canSend() {
      return this == Status.NOT_SENT;
    }

    public boolean isSent() {
      return this == Status.PENDING_RESPONSE || this == Status.SUCCESS || this == Status.REJECTED || this == Status.ERROR_SENDING;
    }

    public boolean isSuccess() {
      return this == SUCCESS;
    }

    public boolean isFailed() {
      return this == REJECTED || this == ERROR_SENDING || this == ERROR_CREATING;
    }

    public boolean isPending() {
      return this == PENDING_RESPONSE || this == Status.MISSING_DUE_TO_RESYNC;
    }

    /**
     * True only for SUCCESS and REJECTED, where the server answered; ERROR_SENDING is failed but
     * got no reply.
     */
    public boolean gotReply() {
      return this == SUCCESS || this == REJECTED;
    }
  }
  public void send();
  public Status getStatus();
  public String getRequestID();
  public MarketModelWrap getObject();
  public MarketModelWrap getResponseObject();
  public RequestType getRequestType();
  public String toString();
  public void addRequestCallback(RequestCallback cb);
  public void removeRequestCallback(RequestCallback cb);
}
