package com.amazon.device.sync;

import java.util.concurrent.Future;

/**
 * A listener's subscription to the events of a dataset, as returned by {@link Notifications}.
 */
public interface Subscription {
	/**
	 * Stops the delivery of events to the subscribed listener.
	 */
	void terminate();

	/**
	 * Gets the outcome of the subscription.
	 *
	 * @return a future that holds true once the subscription was made, false if it failed or was
	 *         terminated.
	 */
	Future<Boolean> getSubscriptionStatus();
}
