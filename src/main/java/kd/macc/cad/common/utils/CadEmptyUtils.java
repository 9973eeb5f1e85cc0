package kd.macc.cad.common.utils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * Emptiness test shared by the cost-accounting code.
 * <p>
 * Ids are Long values where 0 stands for "no reference", and counts or totals are numbers where 0 means
 * "nothing", so a number equal to zero counts as empty, like null, a blank string, an empty collection,
 * map or array.
 */
public final class CadEmptyUtils {

	private CadEmptyUtils() {
	}

	/**
	 * Returns true for null; a String or other CharSequence that is empty or only whitespace; an empty
	 * Collection (entry collections included) or Map; an array of length 0; a number equal to zero.
	 * Any other object is not empty.
	 */
	public static boolean isEmpty(Object value) {
		if (value == null) {
			return true;
		}
		// Whitespace-only text counts as empty, so "  " is treated as missing.
		if (value instanceof CharSequence) {
			return value.toString().trim().isEmpty();
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		// Checked by reflection, so arrays of primitives count as well as object arrays.
		if (value.getClass().isArray()) {
			return Array.getLength(value) == 0;
		}
		if (value instanceof Number) {
			return isZero((Number) value);
		}
		return false;
	}

	private static boolean isZero(Number number) {
		// signum rather than equals, since BigDecimal.ZERO.equals(new BigDecimal("0.00")) is false
		// but both are zero here.
		if (number instanceof BigDecimal) {
			return ((BigDecimal) number).signum() == 0;
		}
		if (number instanceof Long || number instanceof Integer || number instanceof Short
				|| number instanceof Byte) {
			return number.longValue() == 0L;
		}
		if (number instanceof Double || number instanceof Float) {
			// -0.0 == 0d holds, so negative zero is empty; NaN is not.
			return number.doubleValue() == 0d;
		}
		// Other Number types (BigInteger, atomics): compare through their decimal text.
		try {
			return new BigDecimal(number.toString()).signum() == 0;
		} catch (NumberFormatException e) {
			// A number whose text does not parse as a decimal counts as not empty.
			return false;
		}
	}
}
