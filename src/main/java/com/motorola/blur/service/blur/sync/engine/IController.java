package com.motorola.blur.service.blur.sync.engine;

/**
 * Handles enqueuing tasks and moving on to the next one.
 * Although all tasks pass through this controller, the tasks and their
 * lifecycle are managed by the corresponding ISyncHandler. Therefore if any
 * synchronization needs to happen between threads, that is done through the
 * ISyncHandler and not through locks in this controller.
 * 
 */
public interface IController {
	
	/**
	 * Enqueues a task with the given id and issues a force sync. The task will just be ignored 
	 * if it's already in its queue.
	 * @param syncActionId The id of the registered handler to enqueue.
	 * @param bypassFilter Whether or not to bypass extra data filtering logic.
	 */
	void enqueueSyncTask(int syncActionId, boolean bypassFilter);

	/**
	 * Enqueues a task with the given id and issues a force sync. The task will just be ignored 
	 * if it's already in its queue.
	 * @param syncActionId The id of the registered handler to enqueue.
	 * @param bypassFilter Whether or not to bypass extra data filtering logic.
	 * @param requestId A unique id per sync request. Useful for tracking down sync requests.
	 */
	void enqueueSyncTask(int syncActionId, boolean bypassFilter, long requestId);
	
	/**
	 * Enqueues a task with the given id and issues a force sync. The task will just be ignored 
	 * if it's already in its queue.
	 * @param booksyncType The string id of the registered handler to enqueue.
	 * @param bypassFilter Whether or not to bypass extra data filtering logic.
	 */
	void enqueueSyncTask(String booksyncType, boolean bypassFilter);
	
	/**
	 * Cancels a sync in progress.
	 */
	public void cancelCurrentSync();
	
	/**
	 * Toggles on the suspend flag. The next sync process will not allow itself to
	 * start.
	 */
	public void suspend();
	
	/**
	 * Toggles off the suspend flag to allow this controller to pick up any
	 * enqueued tasks again.
	 */
	public void resume();
	
	/**
	 * @return A string describing the sync action that is executing now.
	 */
	public String whichSyncInProgress();
}
