package com.mm.android.avnetsdk.utilty;

/**
 * A flag that callers also use as a monitor: they wait on the object and read bSet afterwards.
 */
public class Event {
	public volatile boolean bSet;

	public Event(boolean bInitial) {
		bSet = bInitial;
	}

	public synchronized void setEvent() {
		bSet = true;
		notifyAll();
	}

	public synchronized void resetEvent() {
		bSet = false;
	}
}
