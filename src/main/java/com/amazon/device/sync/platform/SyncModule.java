/*
 * Guice module that wires the sync subsystem. It picks the WhispersyncConfig implementation by MAP
 * R5 support, and it provides two background executors, a TransferManagerFactory and a
 * RetryPolicy, each as a DCP singleton. Both executors make daemon threads at Android background
 * priority, and their sizes come from settings that default to 6. The factory hands the attachment
 * pool to every TransferManager it creates, so all S3 transfers share those threads.
 */
package com.amazon.device.sync.platform;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.name.Named;
import com.amazon.dcp.framework.DCPSingleton;
import com.amazon.dcp.framework.FeatureHelpers;
import com.amazon.dcp.framework.SystemWrapper;
import com.amazon.dcp.settings.SettingInteger;
import com.amazon.device.sync.ExecutorTimeout;
import com.amazon.device.sync.gear.RetryPolicy;
import com.amazon.device.sync.gear.TransferManagerFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import wsync.com.amazonaws.auth.AWSCredentials;
import wsync.com.amazonaws.services.s3.AmazonS3;
import wsync.com.amazonaws.services.s3.AmazonS3Client;
import wsync.com.amazonaws.services.s3.transfer.TransferManager;

/**
 * Sets up the guice bindings for the sync subsystem
 *
 */
public class SyncModule extends AbstractModule
{
    /**
     * Idle time after which attachment threads, core threads included, are ended.
     */
    private static final int THREAD_KEEPALIVE_TIME_MINS = 5;

    /**
     * Read when the provider builds the pool; nothing here resizes the pool afterwards.
     */
    private static final SettingInteger DEFERRED_POOL_SIZE = new SettingInteger(
            "com.amazon.device.sync.DEFERRED_POOL_SIZE", 6);

    private static final SettingInteger ATTACHMENT_POOL_SIZE = new SettingInteger(
            "com.amazon.device.sync.ATTACHMENT_POOL_SIZE", 6);

    /**
     * Binds the WhispersyncConfig implementation as a singleton,
     * depending on whether MAP R5 is supported.
     */
    @Override
    protected void configure()
    {
        // MAP R5 devices get push support through AmazonWhispersyncConfig; other devices get
        // ThirdPartyWhispersyncConfig, which reports push as unsupported.
        if (FeatureHelpers.isMapR5Supported()) {
            bind(WhispersyncConfig.class).to(AmazonWhispersyncConfig.class).in(Scopes.SINGLETON);
        } else {
            bind(WhispersyncConfig.class).to(ThirdPartyWhispersyncConfig.class).in(Scopes.SINGLETON);
        }
    }

    /**
     * The @DCPSingleton annotation forces Guice to return the same object on each subsequent call.
     * This is a good way to force a singleton but not absolutely necessary if you're confident that
     * you will always retrieve the instance via injection (in other words, if you never call this
     * provides method directly).
     */
    @Provides @Named("DeferredExecutor") @DCPSingleton
    ScheduledExecutorService deferredExecutor()
    {
        return Executors.newScheduledThreadPool(DEFERRED_POOL_SIZE.getValue(), // Core pool size
                    new ThreadFactory()
                    {
                        private final AtomicInteger mThreadNum = new AtomicInteger();

                        @Override
                        public Thread newThread(final Runnable r)
                        {
                            Thread t = new Thread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // setThreadPriority affects the calling thread, so
                                                // it runs inside the new thread before the task, not
                                                // in newThread.
                                                android.os.Process
                                                            .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                                                r.run();
                                            }

                                        }, "sync-background-"
                                                    + mThreadNum.incrementAndGet());
                            // Daemon threads don't keep the VM from exiting. Names run
                            // sync-background-1, -2 and so on, counted per factory.
                            t.setDaemon(true);
                            return t;
                        }
                    });
    }

    @Provides @Named("AttachmentExecutor") @DCPSingleton
    ThreadPoolExecutor attachmentExecutor()
    {
        // The cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor, and
        // the concrete type is needed for the keep-alive settings below.
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(
                    ATTACHMENT_POOL_SIZE.getValue(), // Core pool size
                    new ThreadFactory()
                    {
                        private final AtomicInteger mThreadNum = new AtomicInteger();

                        @Override
                        public Thread newThread(final Runnable r)
                        {
                            Thread t = new Thread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                android.os.Process
                                                            .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                                                r.run();
                                            }

                                        }, "sync-background-attach-"
                                                    + mThreadNum.incrementAndGet());
                            t.setDaemon(true);
                            return t;
                        }
                    });

        // Keep-alive must be positive before allowCoreThreadTimeOut(true), which throws
        // IllegalArgumentException otherwise. Together the two calls let the pool shrink to zero
        // threads after 5 idle minutes.
        executor.setKeepAliveTime(
                    THREAD_KEEPALIVE_TIME_MINS,
                    TimeUnit.MINUTES);
        executor.allowCoreThreadTimeOut(true);

        return executor;
    }

    @Provides @DCPSingleton
    TransferManagerFactory getTMFactory(@Named("AttachmentExecutor") final ThreadPoolExecutor executor)
    {
        return new TransferManagerFactory()
        {
            /**
             * Creates a transfer manager using the attachment thread pool
             * and the given credentials
             */
            @Override
            public TransferManager create(AWSCredentials creds)
            {
                // Each call makes a new S3 client with the caller's credentials, but the executor
                // is shared, so transfers from all managers compete for the attachment pool's
                // threads.
                final AmazonS3 s3 = new AmazonS3Client(creds);
                return new TransferManager(s3, executor);
            }
        };
    }

    @Provides @DCPSingleton
    RetryPolicy getRetryPolicy()
    {
        // The same ExecutorTimeout instance serves as the retry policy at every injection point.
        return new ExecutorTimeout(new SystemWrapper());
    }
}
