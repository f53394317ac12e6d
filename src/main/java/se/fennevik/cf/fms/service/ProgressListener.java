package se.fennevik.cf.fms.service;

/**
 * Receives notification that a task has been completed.
 */
public interface ProgressListener {
    /**
     * Called when the task has finished.
     */
    void taskCompleted();
}
