/*
 * Runs network operations on a fixed-size thread pool while keeping operations that share a lock
 * key strictly one at a time, in arrival order. addOperation queues each operation under its key
 * and submits it only when the key had no queue. Each worker takes its operation off the queue
 * head, waits out the back-off from ExecutorTimeout, checks connectivity, executes, and then
 * submits the next operation queued for that key. processOperation turns each failure type into a
 * back-off update plus either a failed future or a retry flag, and a flagged operation is re-added
 * after its run. start must precede addOperation, and stop fails every queued future.
 */
package com.amazon.device.sync;

import android.content.Context;
import android.database.SQLException;
import android.os.Process;

import com.amazon.dcp.framework.ConnectivityManagerWrapper;
import com.amazon.dcp.framework.ConnectivityUtils;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.FinishedFuture;
import com.amazon.dcp.framework.ManualFuture;
import com.amazon.dcp.framework.SystemWrapper;
import com.amazon.dcp.settings.SettingInteger;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.device.sync.failures.AccessDeniedException;
import com.amazon.device.sync.failures.AuthenticationFailedException;
import com.amazon.device.sync.failures.LocalStoreException;
import com.amazon.device.sync.failures.ThrottlingException;
import com.amazon.device.sync.platform.WhispersyncConfig;
import com.amazon.device.sync.rpc.RPCException;
import com.amazon.whispersync.ResourceNotAvailableException;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ParallelNetworkOperationsExecutor {
    /**
     * A unit of work whose outcome is published through its own ManualFuture; equals and hashCode
     * decide when addOperation merges a new request into an equal one already queued under the
     * same lock key.
     */
    public abstract static class Operation {
        protected abstract boolean doExecute(Context context, DCPLog log) throws IOException;

        protected void handleResourceNotAvailableException(Context context,
                ResourceNotAvailableException resourceNotAvailableException) {}

        protected abstract LocalStoreException generateLocalStoreException();

        protected abstract String getLockKey();

        protected abstract String getDescription();

        private final ManualFuture<Boolean> mFuture = new ManualFuture<Boolean>();
        private boolean mShouldRetry = false;

        /**
         * Only a normal return from doExecute completes the future here; an exception leaves it
         * open so processOperation can fail it or flag a retry.
         */
        public void execute(Context context, DCPLog log) throws IOException {
            if (mFuture.isCancelRequested()) {
                mFuture.onCancelled();
            } else {
                mFuture.onCompleted(doExecute(context, log));
            }
        }

        protected Future<Boolean> getFuture() {
            return mFuture;
        }

        /**
         * Completes with false, so waiters see a plain failure rather than an exception.
         */
        private void fail() {
            mFuture.onCompleted(false);
        }
        
        /**
         * Delivers the exception to waiters instead of a false result.
         */
        private void fail(Exception ex) {
            mFuture.onException(ex);
        }

        /**
         * Set by processOperation when a failure is retriable, then read and cleared after the run
         * so the operation is re-added once.
         */
        protected boolean shouldRetry() {
            return mShouldRetry;
        }

        protected void setShouldRetry(boolean shouldRetry) {
            mShouldRetry = shouldRetry;
        }

        @Override
        public abstract boolean equals(Object other);

        @Override
        public abstract int hashCode();
    }

    /**
     * Guards mPendingOperations and reads of the shared timeout's wait time.
     */
    private final Object[] mLock = new Object[0];
    /**
     * A key stays mapped while an operation for it runs, even after its list is emptied, so later
     * arrivals queue behind it instead of starting in parallel.
     */
    private final HashMap<String, LinkedList<Operation>> mPendingOperations = new HashMap<String, LinkedList<Operation>>();
    private ExecutorService mOperationsExecutorService;
    private final ExecutorTimeout mTimeout;
    private final AtomicBoolean mStarted = new AtomicBoolean(false);
    private final SystemWrapper mSystemWrapper;	
	private AtomicBoolean mNetworkStateChangeEvent = new AtomicBoolean(false);
	private final ConnectivityManagerWrapper mConnectivityManager;
	private final Context mContext;

	private static final Pattern NUMBER = Pattern.compile("\\d+");

	protected final DCPLog mLog;
	private final SettingInteger mNetworkOperationsThreadPoolSize;
	/**
	 * One shared instance, so submitOperation can detect a refused retry by identity comparison.
	 */
	private final Future<Boolean> mFailedFuture = FinishedFuture.completed(false);    
	
	public ParallelNetworkOperationsExecutor(Context context,
			ConnectivityManagerWrapper connectivityManager,
			SystemWrapper systemWrapper, DCPLog log, WhispersyncConfig settings) {
		mContext = context;
		mConnectivityManager = connectivityManager;
		mLog = log;
        mSystemWrapper = systemWrapper;
		mTimeout = new ExecutorTimeout(mSystemWrapper);
        // Read in start(), so a changed setting only takes effect on the next start.
        mNetworkOperationsThreadPoolSize = new SettingInteger(SettingsNamespace.DeviceGlobal,
        		"com.amazon.device.sync.NETWORK_OPERATIONS_THREAD_POOL_SIZE", settings.getNetworkOperationsThreadPoolSize());
	}

	/**
	 * Example: A runs under key k; an arriving B equal to A gets A's future and is not queued,
	 * while a different C is appended and runs after A finishes. Only the first operation for an
	 * unmapped key is submitted, outside the lock.
	 */
	public Future<Boolean> addOperation(final Operation operation) {
		boolean needStart = false;
		
		synchronized (mLock) {
			if (!mStarted.get())
				return mFailedFuture;

			if (!mPendingOperations.containsKey(operation.getLockKey())) {
				final LinkedList<Operation> list = new LinkedList<Operation>();
				list.add(operation);
				mPendingOperations.put(operation.getLockKey(), list);
				needStart = true;
			} else {
				final LinkedList<Operation> list = mPendingOperations
						.get(operation.getLockKey());
				if (list.contains(operation)) {
					return list.get(list.indexOf(operation)).getFuture();
				} else {
					list.add(operation);
				}
			}
		}

		if (needStart) {
			submitOperation(operation);
		}

		return operation.getFuture();
	}

	private void submitOperation(final Operation operation) {
		mOperationsExecutorService.submit(new Runnable() {

			@Override
			public void run() {
				// Lowers the worker thread to background priority before any network work.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				try {
                    synchronized (mLock) {
                    	// Removes this operation from the head before running, so an equal
                    	// operation added during the run is queued anew rather than merged into
                    	// one already in progress.
                    	mPendingOperations.get(operation.getLockKey()).poll();
                    }
			
            		// stop() may have run between submission and this point.
            		if (!mStarted.get()) {
            			operation.fail();
           				return;
            		}
   	  				
					long waitBeforeProcessing;
					synchronized (mLock) {
						waitBeforeProcessing = mTimeout.getWaitTime();
					}
					// Sleeps outside the lock so other workers and addOperation are not blocked
					// during back-off.
					if (waitBeforeProcessing > 0L) {
						try {
							Thread.sleep(waitBeforeProcessing);
						} catch (InterruptedException e) {
						}
					}

					// Without connectivity the operation fails without executing and is not
					// flagged for retry; the pending network-change flag is cleared too.
					if (!isNetworkAvailable()) {
						mTimeout.onNetworkUnavailable();
						mNetworkStateChangeEvent.set(false);

						operation.fail();
						return;
					}

					// A change reported since the last run is passed to the timeout once, then the
					// flag is reset.
					if (mNetworkStateChangeEvent.get()) {
						mTimeout.onNetworkChanged();
					}
					mNetworkStateChangeEvent.set(false);

					processOperation(operation);
				} catch (Exception e) {

					mLog.w(e, "Received Exception while running operation:%s",
							operation.getDescription());
					operation.fail();
				} finally {
					// Runs on every outcome, so a failing operation still hands its key to the
					// next queued one; removing an empty key lets the next addOperation for it
					// start immediately.
					Operation nextOperationToExecute = null;
					synchronized (mLock) {
						// stop() may have cleared the pending operations meanwhile
						LinkedList<Operation> pending = mPendingOperations.get(operation.getLockKey());
						if (pending == null || pending.isEmpty()) {
							mPendingOperations.remove(operation.getLockKey());
						} else {
							nextOperationToExecute = pending.getFirst();
						}
					}
					if (nextOperationToExecute != null) {
						submitOperation(nextOperationToExecute);
					}

					if (operation.shouldRetry()) {
						operation.setShouldRetry(false);
						// The same operation object is re-added, so anyone holding its future sees
						// the retry's result; when the executor has stopped, addOperation returns
						// the shared failed future and this operation's own future is failed here.
						if (addOperation(operation) == mFailedFuture) {
							operation.fail();
						}
					}
				}
			}
		});
	}

    /**
     * Callers learn the outcome from the operation's future and retry flag; every path shown
     * returns false.
     */
    private boolean processOperation(final Operation operation ) {
        // Starts true so that a throwable none of the catches handle still leaves the operation
        // flagged for retry in finally.
        boolean needToRetry = true;
        try {
           operation.execute(mContext, mLog);

            //register that server is alive
            mTimeout.onOperationSucceeded();
            needToRetry = false;
            return false;
        } catch (final AuthenticationFailedException e) {
            mLog.i("'%s' has been rejected since Authentication Failed at the server",
                    operation.getDescription());
            mTimeout.onServerError();
            needToRetry = false;
            operation.fail();
            return false;
        } catch (final AccessDeniedException e) {
            mLog.i("'%s' has been rejected since Access Denied at the server", operation.getDescription());
            mTimeout.onServerError();
            needToRetry = false;
            operation.fail(e);
            return false;
        } catch (final ThrottlingException e) {
            mLog.i("%s has been throttled by server", operation.getDescription());
            // The server-supplied retry-after time goes to the timeout, which then decides whether
            // another attempt is allowed.
            mTimeout.onThrottlingException(e.getRetryAfterTime());
            needToRetry = mTimeout.isRetriable();
            if(!needToRetry){
                operation.fail();
            }

            mLog.w(e, "%s failed due to Throttling Exception" + (needToRetry ? " and will be retried" : ""),
                    operation.getDescription());
            return false;
        } catch (final RPCException e) {
            // Integer division picks out client errors: 404 / 100 == 4 fails at once without
            // touching the back-off, while 503 / 100 == 5 is treated as a server error and may be
            // retried.
            if(e.getHttpStatus() / 100 == 4) {
                needToRetry = false;
                operation.fail();
                mLog.w(e, "%s failed with code %d", operation.getDescription(), e.getHttpStatus());
                return false;
            }
            
            mTimeout.onServerError();
            needToRetry = mTimeout.isRetriable();
            if (!needToRetry) {
                operation.fail();
            }

            mLog.w(e, "%s failed " + (needToRetry ? " and will be retried" : ""),
                    operation.getDescription());
            return false;
        } catch (final SQLException ex) {
            needToRetry = false;
            // Local database failures are reported as the operation's own LocalStoreException and
            // never retried.
            operation.fail(operation.generateLocalStoreException());

            mLog.w(ex, "%s failed due to SQLException",
                    operation.getDescription());
            return false;
        } catch (final ResourceNotAvailableException ex) {
            needToRetry = false;
            // Gives the operation a chance to react before its future is failed.
            operation.handleResourceNotAvailableException(mContext, ex);
            operation.fail();

            mLog.w(ex, "%s failed due to ResourceNotAvailableException",
                    operation.getDescription());
            return false;
        } catch (final IOException e) {
            // Network-level errors feed the timeout's back-off, and the timeout decides whether to
            // retry.
            mTimeout.onNetworkError();
            needToRetry = mTimeout.isRetriable();
            if (!needToRetry) {
                operation.fail();
            }

            mLog.w(e, "%s failed due to IO Exception" + (needToRetry ? " and will be retried" : ""),
                    operation.getDescription());
            return false;
        } catch (final RuntimeException e) {
            // Any other runtime failure is final.
            needToRetry = false;
            operation.fail();

            mLog.w(e, "%s failed due to RuntimeException",
                    operation.getDescription());
            return false;
        } finally {
            // Only flags the retry; the re-add happens in submitOperation's finally, after the
            // next queued operation for the key has been submitted.
            if (needToRetry) {
                operation.setShouldRetry(true);
            }
        }
    }

    /**
     * Workers still running after the one-second grace period find their key missing and skip the
     * hand-off, as handled in submitOperation's finally.
     */
    public void stop() {
        synchronized (mLock) {
        	mStarted.getAndSet(false);

            if(mOperationsExecutorService != null && !mOperationsExecutorService.isShutdown()) {
                mOperationsExecutorService.shutdown();
                try {
                    mOperationsExecutorService.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }

            for(Map.Entry<String, LinkedList<Operation>> entry : mPendingOperations.entrySet()) {
                for(Operation operation : entry.getValue()) {
                    operation.fail();
                }
            }

            mPendingOperations.clear();
        }
    }

    /**
     * Throws on a second call without stop; each start builds a new pool, so stop and start can be
     * cycled.
     */
    public void start() {
        synchronized (mLock) {
        	if (mStarted.getAndSet(true)) {
                throw new IllegalStateException("Executor is already started");
            }
        	mOperationsExecutorService = Executors
                    .newFixedThreadPool(mNetworkOperationsThreadPoolSize.getValue());
        }
    }

    /**
     * Accepts only a single header value made entirely of digits, read as seconds: ["120"] gives
     * 120000, while null, an empty list, two values, "1.5" or "12s" give 0.
     */
    private long headerToMs(final List<String> headerValues) {
        long result = 0L;
        if (headerValues != null && !headerValues.isEmpty()
                && headerValues.size() <= 1) {
            final String headerAsString = headerValues.get(0);
            if (headerAsString != null && !headerAsString.isEmpty()) {
                final Matcher m = NUMBER.matcher(headerAsString);

                if (m.matches()) {
                    // this can go out of range.
                    result = TimeUnit.MILLISECONDS.convert(
                            Long.valueOf(headerAsString), TimeUnit.SECONDS);
                }
            }
        }
        return result;
    }

    protected boolean isNetworkAvailable() {
        return ConnectivityUtils.isConnected(mConnectivityManager);
    }

    /**
     * The flag is consumed by the next worker that finds the network available.
     */
    public void onNetworkStateChanged() {
        synchronized (mLock) {
            mNetworkStateChangeEvent.set(true);
        }
    }

    /**
     * Shuts the pool down without clearing mStarted or failing queued futures, then waits up to
     * the timeout and returns whether all workers ended; it must follow start(), which creates the
     * pool.
     */
    public boolean waitUntilStop(long millisecondsTimeout) throws InterruptedException {
        mOperationsExecutorService.shutdown();
        return mOperationsExecutorService.awaitTermination(millisecondsTimeout, TimeUnit.MILLISECONDS);
    }
}
