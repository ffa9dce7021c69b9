package com.mm.android.manager;

/**
 * 任务的执行
 *
 */
public interface ITaskReceiver {
	/**
	 * 执行投递的任务
	 * @param task
	 */
	void onTask(Task task);
}
