package se.fennevik.cf.fms.service;

/**
 * Told when a task or the com loop of the communication layer fails.
 */
public interface ComExceptionListener {

    /**
     * @param e the failure
     * @param stopped true if the com thread has stopped, so no more tasks or events are handled
     */
    void onComRunException(Exception e, boolean stopped);
}
