/* Stand-in for the ERP host platform's kd.bos.orm.util.StringUtils. */
package kd.bos.orm.util;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return s != null && !s.trim().isEmpty();
	}
}
