package kd.macc.cad.common.thread;

import kd.bos.threads.ThreadPools;

/**
 * Hands background tasks to the host's thread pools, one pool for each task kind.
 */
public class ThreadHelper {

	/**
	 * Runs a task in the background pool of its kind.
	 *
	 * @param task     任务
	 * @param taskType 任务类型
	 */
	public static void execute(Runnable task, TaskType taskType) {
		// Example: CAD_COSTUPDATE gives the pool name "macc-cad-cad_costupdate".
		ThreadPools.executeOnce("macc-cad-" + taskType.name().toLowerCase(), task);
	}
}
