/* Stand-in for the ERP host platform's kd.bos.util.CollectionUtils. */
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {
	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}
