package com.amazon.device.sync.platform;

import com.amazon.whispersync.Subscription;

public interface WhispersyncConfig {

    /**
     * @return a boolean indicating whether or not push notifications
     *         through messaging are supported on the device.
     */
    boolean supportsPushNotifications();

    /**
     * Because Messaging supports multiple subscribers, they provide a namespace
     * which segregates messages.
     * <p>
     * Whispersync will use the following Topic:
     * <code>whispersync.notification.{package}</code>, where
     * {package} is the component that implements the Whispersync service.
     * 
     * @return the topic for this subscriber
     */
    String getPushNotificationTopic();

    /**
     * Get a subscriber representing the whispersync client in messaging.
     * 
     * @param account
     *            the account under which the cloud service is located
     * @return the subscriber to be used in the context of whispersync.
     */
    Subscription getPushSubscription(String account);

    /**
     * Get the subscriber id
     * 
     * @return the map subscriber id
     */
    String getSubscriberId();
    
    /**
     * Whether the device is running an engineering build.
     */
    boolean isEngineeringBuild();
    
    /**
     * Size of the thread pool executor used to perform 
     * blocking network operations in Whispersync
     */
    int getNetworkOperationsThreadPoolSize();
}
