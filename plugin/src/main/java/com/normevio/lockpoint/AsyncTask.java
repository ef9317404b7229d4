package com.normevio.lockpoint;

/**
 * Work handed to the background thread through BackgroundActionQueue.queueTask.
 */
public interface AsyncTask {

    void runAsync();
}
