/*
 * Stand-in for the ERP host platform's ThreadPools: runs a task in the background pool that a name stands
 * for. Here the task runs at once in the caller's thread, so a call returns with its background work done.
 */
package kd.bos.threads;

public class ThreadPools {
	public static void executeOnce(String poolName, Runnable task) {
		// poolName is not used, and an exception thrown by the task reaches the caller here,
		// unlike a run in a background pool.
		task.run();
	}
}
