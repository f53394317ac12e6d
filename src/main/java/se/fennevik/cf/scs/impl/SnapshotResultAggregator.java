package se.fennevik.cf.scs.impl;

import java.util.Arrays;

import org.slf4j.Logger;

/**
 * Keeps track of status of Snapshot Requests,
 * and returns a boolean when they are completed.
 *
 * A SnapshotRequest can fail because the request could not be sent
 * or because the final reply arrives without a successful partial reply.
 */
class SnapshotResultAggregator {
    /**
     * Parallel arrays indexed by request number, zero based, both of length noOfSnapshotRequests.
     * clear() replaces both.
     */
    String[] requestIDs;
    SnapshotState[] reqStates;
    final Logger log;
    final int noOfSnapshotRequests;

    private enum SnapshotState {
        NOT_NEEDED { 
            @Override public String toString() {return "Not Needed";}
        },
        NOT_SENT { 
            @Override public String toString() {return "Not Sent";}
        },
        SEND_FAILED { 
            @Override public String toString() {return "Send Failed";}
        },
        PENDING_REPLY { 
            @Override public String toString() {return "Waiting for reply";}
        },
        PARTIALLY_REPLIED { 
            @Override public String toString() {return "Recieving...";}
        },
        /**
         * Prints the same text as REPLY_FAILURE, so getStatus cannot tell the two apart.
         */
        PARTIALLY_REPLIED_WITH_FAILURE { 
            @Override public String toString() {return "Failed";}
        },
        REPLY_SUCESS { 
            @Override public String toString() {return "OK";}
        },
        REPLY_FAILURE { 
            @Override public String toString() {return "Failed";}
        },



    }

    SnapshotResultAggregator(int noOfSnapshotRequests, Logger log) {
        if (log == null) {
            throw new IllegalArgumentException("log can't be null");
        }
        this.noOfSnapshotRequests = noOfSnapshotRequests;
        this.log = log;
        // A negative count throws NegativeArraySizeException here. A count of 0 makes isCompleted
        // true at once.
        clear();
    }

    /**
     * Snapshot state is set to NOT_NEEDED.
     */
    void setNotNeeded() {
        // NOT_NEEDED passes isOK but is neither completed nor successful. With any NOT_NEEDED
        // entry, isCompleted and isSuccessful() stay false.
        Arrays.fill(reqStates, SnapshotState.NOT_NEEDED);
    }

    /**
     * prepare for a new snapshot request.
     * Clears pending requestID.
     * Sets all snapshot states to NOT_SENT.
     */
    void clear() {
        // Old request IDs are discarded, so late replies to an earlier round fail the ID match and
        // are only logged.
        requestIDs = new String[noOfSnapshotRequests];
        reqStates = new SnapshotState[noOfSnapshotRequests];
        Arrays.fill(reqStates, SnapshotState.NOT_SENT);
    }

    /**
     * An index outside 0..noOfSnapshotRequests-1 throws ArrayIndexOutOfBoundsException.
     */
    String getStatus(final int requestNo) {
        return reqStates[requestNo].toString();
    }

    boolean isOK(final int requestIndex) {
        return reqStates[requestIndex] == SnapshotState.NOT_NEEDED 
                || reqStates[requestIndex] == SnapshotState.REPLY_SUCESS;
    }

    /**
     * store the requestID of the sent request and
     * set the requeststate to pending reply.
     */
    void messageSent(final int requestNo, String requestID) {
        requestIDs[requestNo] = requestID;
        reqStates[requestNo] = SnapshotState.PENDING_REPLY;
    }

    void sendFailed(final int requestNo) {
        reqStates[requestNo] = SnapshotState.SEND_FAILED;
    }

    boolean isMatchingRequestID(final int requestNo, String replyID) {
        String origRequestID = getRequestID(requestNo);
        if (origRequestID == null) {
            return false;
        }
        return origRequestID.equals(replyID);
    }

    String getRequestID(final int requestNo) {
        return this.requestIDs[requestNo];
    }

    void gotPartialReply(final int requestNo, String replyID) {
        String reqID = requestIDs[requestNo];
        if (reqID == null || !reqID.equals(replyID)) {
            log.warn("Bad State. In SnapshotRequest ReplyID:" + replyID + 
                        " didn't match original requestID:" + reqID);
            return;
        }
        // A partial failure is sticky; later successful partials do not clear it.
        if (reqStates[requestNo] != SnapshotState.PARTIALLY_REPLIED_WITH_FAILURE) {
            reqStates[requestNo] = SnapshotState.PARTIALLY_REPLIED;
        }
    }

    void gotPartialReplyFailure(final int requestNo, String replyID) {
        String reqID = requestIDs[requestNo];
        if (reqID != null && reqID.equals(replyID)) {
            reqStates[requestNo] = SnapshotState.PARTIALLY_REPLIED_WITH_FAILURE;
        }
        else {
            log.warn("Bad State. In SnapshotRequest ReplyID:" + replyID + 
                        " didn't match original requestID:" + reqID);
        }
    }

    /**
     *
     * @return true if all Requests have been completed.
     */
    boolean gotFinalReply(final int requestNo, String replyID) {
        String reqID = requestIDs[requestNo];
        log.trace("in gotFinalReply reqID is " + reqID + " replyID is " + replyID);
        if (reqID == null || !reqID.equals(replyID)) {
            log.warn("Bad State. In SnapshotRequest ReplyID:" + replyID + 
                        " didn't match original requestID:" + reqID);
            // A mismatched ID leaves every state unchanged but still reports overall completion.
            return isCompleted();
        }
        // Success needs at least one partial reply and no partial failure. A final reply straight
        // from PENDING_REPLY, or after a failed partial, becomes REPLY_FAILURE.
        if (reqStates[requestNo] == SnapshotState.PARTIALLY_REPLIED) {
            reqStates[requestNo] = SnapshotState.REPLY_SUCESS;
        }
        else {
            reqStates[requestNo] = SnapshotState.REPLY_FAILURE;
        }
        // requestNo + 1 gives a one-based position, e.g. "request 2 of 3".
        log.trace("request " + (requestNo + 1) + " of " + reqStates.length + " is " + reqStates[requestNo]);
        return isCompleted();
    }

    /**
     * are all of the Snapshot requests successful?
     * @return false if any of the requests failed.
     */
    boolean isSuccessful() {
        // Stricter than isOK: NOT_NEEDED counts as not successful here.
        for(SnapshotState s: reqStates) {
            if (s != SnapshotState.REPLY_SUCESS) {
                return false;
            }
        }
        return true;
    }

    /**
     * is snapshot request successful?
     * @param requestNo zero based.. first is 0
     * @return false if snapshot failed or not completed yet
     */
    boolean isSuccessful(final int requestNo) {
        return reqStates[requestNo] == SnapshotState.REPLY_SUCESS;
    }

    boolean isCompleted() {
        // Both REPLY states and SEND_FAILED count as completed, since no reply will come to a
        // request that was not sent; NOT_NEEDED does not. With 3 requests, two OK and one failed
        // reply gives 3 == 3, true.
        return completedRequests() == totalRequests();
    }

    int totalRequests() {
        return reqStates.length;
    }

    int completedRequests() {
        int completed = 0;
        for (SnapshotState s: reqStates) {
            if (s == SnapshotState.REPLY_SUCESS || s == SnapshotState.REPLY_FAILURE || s == SnapshotState.SEND_FAILED) {
                completed++;
            }
        }
        log.trace("Channel has Completed " + completed + "[" + totalRequests() + "] Snapshot Requests");
        return completed;
    }
}
