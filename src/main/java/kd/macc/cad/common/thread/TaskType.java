package kd.macc.cad.common.thread;

/**
 * The background task kinds of the cost-accounting code; each runs in a thread pool of its own.
 */
public enum TaskType {
	/** 成本更新 */
	CAD_COSTUPDATE
}
