package kd.macc.cad.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;

/**
 * Exclusive locks that keep two runs of the same kind of work on the same data apart, e.g. two imports of
 * one accounting org. A lock is named by the kind of work and a key, and held until it is released.
 */
public class SimpleMutexHelper {

	private static final Map<String, DLock> HELD = new ConcurrentHashMap<>();

	/**
	 * Takes the exclusive lock of the work on the key.
	 *
	 * @param type 互斥类型, e.g. "diycostdriver-import"
	 * @param key  互斥对象, e.g. the accounting org id
	 * @return null when the lock is taken; the message for the user when another run holds it
	 */
	public static String checkAndRequireXMutex(String type, String key) {
		String name = type + "-" + key;
		DLock lock = DLock.create(name);
		if (!lock.tryLock()) {
			return ResManager.loadKDString("当前组织的数据正在处理中，请稍后再试。", "SimpleMutexHelper_0", "macc-cad-common");
		}
		HELD.put(name, lock);
		return null;
	}

	/** Releases the lock of the work on the key, if this process holds it. */
	public static void releaseXMutex(String type, String key) {
		DLock lock = HELD.remove(type + "-" + key);
		if (lock != null) {
			lock.unlock();
		}
	}
}
