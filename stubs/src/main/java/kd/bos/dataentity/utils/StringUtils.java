/* Stand-in for the ERP host platform's kd.bos.dataentity.utils.StringUtils. */
package kd.bos.dataentity.utils;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	public static String join(Iterable<?> items, String separator) {
		StringBuilder s = new StringBuilder();
		for (Object item : items) {
			s.append(s.length() == 0 ? "" : separator).append(item);
		}
		return s.toString();
	}
}
