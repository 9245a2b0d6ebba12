package com.amazon.device.sync.deferred;

import java.util.Observable;

/**
 * Observable signaling the completion of a Deferred; opens setChanged to the Deferred classes.
 */
class DeferredObservable extends Observable {
    @Override
    protected synchronized void setChanged() {
        super.setChanged();
    }
}
