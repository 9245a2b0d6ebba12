package com.amazon.device.sync.gear;

/**
 * Interface for retry policy timings as 
 * interpreted by the Sync Gear layer.
 * 
 * Thread safety class is left up to the implementor.
 * 
 */
public interface RetryPolicy 
{
	RetryPolicy NONE = new RetryPolicy()
    {
        @Override
        public long getWaitTime()
        {
            return 0;
        }

        @Override
        public boolean canRetry(Throwable t)
        {
            return false;
        }
    };
	
	/**
	 * If the policy supports a timeout, indicates
	 * the timeout limit to be used when performing
	 * gear operations.
	 * 
	 * @return Timeout in milliseconds
	 */
	long getWaitTime();

	/**
	 * Determine if the retry can be tried
	 * 
	 * @param t
	 *            exception from the previous attempt
	 * @return true if retry can be attempted again
	 */
	boolean canRetry(Throwable t);
}
