package kd.macc.cad.common.lock;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dlock.DLock;

/**
 * Locks a batch of keys (for instance the material keycols of a calculation) under one business and cost
 * type at once: {@link #lock()} takes every key that is free and notes the others, which some other run
 * holds; {@link #unlock(Set)} gives back the keys named that this batch holds.
 */
public class RedisBatchLock {

	private final String prefix;
	private final Set<String> keys;
	private final Map<String, DLock> locks = new HashMap<>(16);
	private final Set<String> lockFailedKeys = new LinkedHashSet<>(16);

	/**
	 * @param bizType  业务标识
	 * @param costType 成本类型
	 * @param keys     加锁的键
	 * @param appNum   应用
	 */
	public RedisBatchLock(String bizType, Long costType, Set<String> keys, String appNum) {
		// Example: appNum "sca", bizType "calc" and costType 100 give the prefix "sca/calc/100/".
		// A null costType becomes the text "null".
		this.prefix = String.join("/", appNum, bizType, String.valueOf(costType)) + "/";
		// A copy in the caller's order, so later changes to the caller's set do not reach the
		// batch.
		this.keys = new LinkedHashSet<>(keys);
	}

	/**
	 * Takes the lock of every key without waiting; the keys another run holds are left to
	 * {@link #getLockFailedKeys()}.
	 */
	public void lock() {
		for (String key : keys) {
			DLock lock = DLock.create(prefix + key);
			// Does not wait; a key that another run holds fails at once.
			if (lock.tryLock()) {
				// Only held keys are recorded, so unlock never releases a lock taken by another
				// run.
				locks.put(key, lock);
			} else {
				lockFailedKeys.add(key);
			}
		}
	}

	public Set<String> getLockFailedKeys() {
		// The live set, not a copy.
		return lockFailedKeys;
	}

	/**
	 * Releases the given keys that this batch holds.
	 *
	 * @param unlockKeys 解锁的键
	 */
	public void unlock(Set<String> unlockKeys) {
		for (String key : unlockKeys) {
			// Removing the key makes a second unlock of it a no-op. Keys this batch never held are
			// skipped.
			DLock lock = locks.remove(key);
			if (lock != null) {
				lock.unlock();
			}
		}
	}
}
