/* Stand-in for the ERP host platform's kd.bos.orm.util.StringUtils. */
package kd.bos.orm.util;

import java.lang.reflect.Array;
import java.util.Collection;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** Null, an empty text, or an empty collection or array. */
	public static boolean isEmpty(Object o) {
		return o == null || o instanceof Collection && ((Collection<?>) o).isEmpty()
				|| o.getClass().isArray() && Array.getLength(o) == 0 || o.toString().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return s != null && !s.trim().isEmpty();
	}
}
