/* Stand-in for the ERP host platform's TimeServiceHelper: the current time, which a data file may fix. */
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
	private static Date fixed;

	public static Date now() {
		return fixed == null ? new Date() : new Date(fixed.getTime());
	}

	/** Not a host member: fixes "now" for a run (the data file's $context.now); null goes back to the clock. */
	public static void setNow(Date now) {
		fixed = now;
	}
}
