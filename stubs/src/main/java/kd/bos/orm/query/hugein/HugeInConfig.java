/* Stand-in for the ERP host platform's HugeInConfig: the most values an "in" filter takes at once. */
package kd.bos.orm.query.hugein;

public class HugeInConfig {
	private static final int IN_MAX_SIZE = 1000;

	public static int inMaxSize() {
		return IN_MAX_SIZE;
	}
}
