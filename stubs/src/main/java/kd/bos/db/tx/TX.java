/*
 * Stand-in for the ERP host platform's TX: opens a transaction scope. The stand-in's store writes at once, so a
 * handle only logs a rollback that its scope asks for; nothing is rolled back.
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
