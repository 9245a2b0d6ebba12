package com.amazon.dcp.framework;

/**
 * A Simple StopWatch to measure the execution time of a code snippet,
 * and return the elapsed time.
 */
public class StopWatch {

    private Long mStartTime = null;
    private SystemWrapper mSystem;

    /**
     * Public constructor.
     * @param system The system wrapper used to get the current time.
     */
    public StopWatch(SystemWrapper system) {
        mSystem = system;
    }
    
    /**
     * Start or restart the stop watch.
     */
    public void restart() {
        mStartTime = mSystem.currentTimeMillis();
    }
    
    /**
     * Start the stop watch if it is not running.
     */
    public void start() {
        if (!isRunning()) {
            mStartTime = mSystem.currentTimeMillis();
        }
    }
    
    /**
     * Set the start time to a specific (old) time.
     * @param startTime Old time to set.
     */
    public void start(long startTime) {
        mStartTime = startTime;
    }
    
    /**
     * Stop the stop watch.
     */
    public void stop() {
        mStartTime = null;
    }
    
    /**
     * Is the stop watch running?
     * @return true if the stop watch is running.
     */
    public boolean isRunning() {
        return mStartTime != null;
    }
    
    /**
     * Return the elapsed time.
     * @return The number of ms passed since start of the stopwatch.
     */
    public long getElapsedTime() {
        if (!isRunning()) {
            throw new IllegalStateException("Stop watch is not runnnig");
        }
        long currentTime = mSystem.currentTimeMillis();
        return currentTime - mStartTime;
    }
}
