/* Stand-in for the ERP host platform's kd.bos.orm.util.CollectionUtils. */
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {
	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}
