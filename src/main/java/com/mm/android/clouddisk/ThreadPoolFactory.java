/*
 * Runs submitted tasks on one shared pool of five fixed threads, created with the singleton;
 * stopAll shuts the pool down for good, interrupting running tasks.
 */
package com.mm.android.clouddisk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolFactory {

	private static ThreadPoolFactory mInstance = null;

	private ExecutorService mThreadPool = Executors.newFixedThreadPool(5);

	public static ThreadPoolFactory getInstance() {
		if (mInstance == null) {
			mInstance = new ThreadPoolFactory();
		}
		return mInstance;
	}

	private ThreadPoolFactory() {

	}

	public void execute(Runnable run) {
		mThreadPool.submit(run);
	}

	public void stopAll() {
		mThreadPool.shutdownNow();
	}
}
