package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;

/**
 * Exclusive locks that keep two runs of the same kind of work on the same data apart, e.g. two imports of
 * one accounting org. A lock is named by the kind of work and a key, and held until it is released.
 */
public class SimpleMutexHelper {

	/**
	 * Only locks taken in this process are kept here. Another process cannot release them through
	 * this map.
	 */
	private static final Map<String, DLock> HELD = new ConcurrentHashMap<>();

	/**
	 * Takes the exclusive lock of the work on the key.
	 *
	 * @param type 互斥类型, e.g. "diycostdriver-import"
	 * @param key  互斥对象, e.g. the accounting org id
	 * @return null when the lock is taken; the message for the user when another run holds it
	 */
	public static String checkAndRequireXMutex(String type, String key) {
		// The lock name is "type-key", for example "diycostdriver-import-" followed by the org id.
		String name = type + "-" + key;
		DLock lock = DLock.create(name);
		// tryLock does not wait. A held lock fails at once with the user message.
		if (!lock.tryLock()) {
			return ResManager.loadKDString("当前组织的数据正在处理中，请稍后再试。", "SimpleMutexHelper_0", "macc-cad-common");
		}
		HELD.put(name, lock);
		return null;
	}

	/** Releases the lock of the work on the key, if this process holds it. */
	public static void releaseXMutex(String type, String key) {
		// The entry is removed before unlocking, so a second release finds nothing and does
		// nothing.
		DLock lock = HELD.remove(type + "-" + key);
		if (lock != null) {
			lock.unlock();
		}
	}

	/**
	 * Takes the locks of the work on a cost account: with multi-factory costing one for each of the
	 * production orgs (so imports of other factories of the account go on), otherwise one for the account.
	 * Takes all or none.
	 *
	 * @return null when the locks are taken; the message for the user when another run holds one
	 */
	public static String checkMutexAndLock(String type, boolean enableMulFactory, Long costAccountId, Set<Long> manuOrgIds) {
		List<String> taken = new ArrayList<>();
		for (String key : getMutexKeys(enableMulFactory, costAccountId, manuOrgIds)) {
			String lockErr = checkAndRequireXMutex(type, key);
			if (lockErr != null) {
				// Locks already taken in this call are released, so a failure leaves none of them
				// held.
				taken.forEach(k -> releaseXMutex(type, k));
				return lockErr;
			}
			taken.add(key);
		}
		return null;
	}

	/** Releases the locks that {@link #checkMutexAndLock} took with the same arguments. */
	public static void releaseMuteFromSet(String type, boolean enableMulFactory, Long costAccountId, Set<Long> manuOrgIds) {
		getMutexKeys(enableMulFactory, costAccountId, manuOrgIds).forEach(key -> releaseXMutex(type, key));
	}

	private static List<String> getMutexKeys(boolean enableMulFactory, Long costAccountId, Set<Long> manuOrgIds) {
		List<String> keys = new ArrayList<>();
		// With multi-factory costing but no production orgs given, a single lock on the account is
		// taken.
		if (enableMulFactory && manuOrgIds != null && !manuOrgIds.isEmpty()) {
			// Factory keys are "account@manuOrg", one per production org.
			manuOrgIds.forEach(manuOrgId -> keys.add(costAccountId + "@" + manuOrgId));
		} else {
			keys.add(String.valueOf(costAccountId));
		}
		return keys;
	}
}
