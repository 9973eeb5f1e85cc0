/*
 * Stand-in for the ERP host platform's DLock: a named lock, here held in-process. A name is held by one lock
 * object at a time; lock() waits for it, tryLock() does not; unlock() and close() release it.
 */
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {
	private static final Map<String, DLock> HOLDERS = new HashMap<>();
	private final String name;

	private DLock(String name) {
		this.name = name;
	}

	public static DLock create(String name) {
		return new DLock(name);
	}

	public static DLock create(String name, String description) {
		return new DLock(name);
	}

	public boolean tryLock() {
		synchronized (HOLDERS) {
			DLock holder = HOLDERS.get(name);
			if (holder != null && holder != this) {
				return false;
			}
			HOLDERS.put(name, this);
			return true;
		}
	}

	public void lock() {
		synchronized (HOLDERS) {
			while (!tryLock()) {
				try {
					HOLDERS.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IllegalStateException("interrupted waiting for lock " + name, e);
				}
			}
		}
	}

	public void unlock() {
		synchronized (HOLDERS) {
			if (HOLDERS.get(name) == this) {
				HOLDERS.remove(name);
				HOLDERS.notifyAll();
			}
		}
	}

	@Override
	public void close() {
		unlock();
	}
}
