/*
 * Stand-in for the ERP host platform's DB: runs the given SQL unchanged on the stand-in's in-memory H2
 * database (kd.bos.store.SqlStore); every route reaches the same database. Ids come from the store.
 */
package kd.bos.db;

import kd.bos.store.SqlStore;
import kd.bos.store.Store;

public class DB {
	public static boolean execute(DBRoute route, String sql) {
		SqlStore.execute(sql);
		return true;
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return SqlStore.query(sql, handler);
	}

	public static long genLongId(String name) {
		return Store.get().newId();
	}

	public static long genGlobalLongId() {
		return Store.get().newId();
	}
}
