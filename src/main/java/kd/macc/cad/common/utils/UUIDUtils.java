package kd.macc.cad.common.utils;

import java.util.UUID;

/**
 * Random identifiers.
 */
public final class UUIDUtils {

	private UUIDUtils() {
	}

	/**
	 * The first n characters of a random UUID without its dashes (hex digits, lower case), e.g. to make a
	 * generated bill number unique.
	 *
	 * @param n 长度（至多32）
	 * @return 随机串
	 */
	public static String getUUIDN(int n) {
		// n above 32 or below 0 throws StringIndexOutOfBoundsException; 0 gives "".
		return UUID.randomUUID().toString().replace("-", "").substring(0, n);
	}
}
