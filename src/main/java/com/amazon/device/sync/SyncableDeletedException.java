package com.amazon.device.sync;

/**
 * An exception indicating that an operation was attempted on a deleted object.
 */
public class SyncableDeletedException extends Exception {
	private static final long serialVersionUID = 7839363277629529680L;

	public SyncableDeletedException(String msg) {
		super(msg);
	}
}
