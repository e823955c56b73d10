/*
 * Callbacks for HttpTask; of these, HttpTask calls only taskStarted, taskCompleted, taskProgress
 * and getListenName.
 */
package com.calvilor.gamecenter.network;

public interface TaskListener {
	public void taskStarted(HttpTask pTask);

	public void taskCompleted(HttpTask pTask, Response pResp);

	public void taskFailed(HttpTask pTask, Throwable pThrowable);

	public void taskProgress(HttpTask pTask, Progress pProgress);

	public void taskCancelled(HttpTask pTask);

	public String getListenName();

}
