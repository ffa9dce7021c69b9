/*
 * Lazily created singleton that runs each posted task on a new thread by calling the receiver's
 * onTask; postTask returns at once, with no result.
 */
package com.mm.android.manager;

public class TaskProcessorCenter {

	private static TaskProcessorCenter TaskCenter = null;

	public synchronized static TaskProcessorCenter instance() {
		if (TaskCenter == null) {
			TaskCenter = new TaskProcessorCenter();
		}
		return TaskCenter;
	}
	
	public void postTask(final Task task, final ITaskReceiver taskReceiver) {
		new Thread(new Runnable(){
			public void run() {
				taskReceiver.onTask(task);
			}
		}).start();
	}

}
