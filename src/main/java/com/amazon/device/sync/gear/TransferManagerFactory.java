package com.amazon.device.sync.gear;

import wsync.com.amazonaws.auth.AWSCredentials;
import wsync.com.amazonaws.services.s3.transfer.TransferManager;

/**
 * Interface for S3 gear operations.
 * 
 * Factory will be invoked before a series of related transfer operations have
 * started or are to be started to guarantee that the transfer operations will
 * be using a consistent set of credentials. The instance of the transfer
 * manager can also be used to configure transfer behavior but should not be
 * used to abort transfers that are actively in progress, unless the latest
 * request for transfer operations can also be preempted.
 * 
 */
public interface TransferManagerFactory {
    
    /**
     * Invoked for a specific S3 Sync Gear request to create a TransferManager
     * instance for <b>exclusive use</b> by the request. The manager will be
     * created by using the provided credentials.
     * 
     * @param credentials
     *            credentials to be passed to the client if possible. The
     *            caller will attach the current credentials to the provided
     *            instance and update them as necessary.
     * @throws OutOfMemoryError
     *             This operation may attempt to allocate new memory and could
     *             throw an oom exception for the device.
     * @return A fully configured TransferManager, which will only be used by a
     *         single request. TransferManagers will be created on an as needed
     *         basis, with each S3 gear invocation <b>not</b> sharing the same
     *         TransferManager instance. If credentials wish to be updated then
     *         they must be update on the passed credential instance
     *         cooperatively.
     */
    TransferManager create(AWSCredentials credentials);
}
