/*
 * Stand-in for the ERP host platform's TX: opens a transaction scope (see TXHandle); a rollback that a scope
 * asks for puts back the store rows that its transaction changed.
 */
package kd.bos.db.tx;

public class TX {
	public static TXHandle required() {
		return new TXHandle("required");
	}

	public static TXHandle requiresNew() {
		return new TXHandle("requiresNew");
	}

	public static TXHandle notSupported() {
		return new TXHandle("notSupported");
	}
}
