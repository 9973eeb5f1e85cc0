/*
 * Stand-in for the ERP host platform's TXHandle: a transaction scope, closed by try-with-resources. A handle
 * begins a transaction (required with none open, requiresNew), joins the open one (required) or runs without
 * one (notSupported). Closing a handle that began one after markRollback puts back the store rows it changed.
 */
package kd.bos.db.tx;

import kd.bos.store.Store;

public class TXHandle implements AutoCloseable {
	private final Store.Undo tx;
	private final Store.Undo outer;

	TXHandle(String propagation) {
		outer = Store.get().transaction();
		boolean join = "required".equals(propagation) && outer != null;
		tx = join ? outer : "notSupported".equals(propagation) ? null : new Store.Undo();
		Store.get().transaction(tx);
	}

	public void markRollback() {
		if (tx != null) {
			tx.rollback = true;
		}
	}

	public void commit() {
	}

	@Override
	public void close() {
		if (tx != null && tx != outer && tx.rollback) {
			Store.get().rollback(tx);
		}
		Store.get().transaction(outer);
	}
}
