/* Part of the host platform stand-in: lenient conversions shared by DynamicObject, queries and filters. */
package kd.bos.store;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {
	private Values() {
	}

	/** A reference is compared and selected by its id; a text by its value. */
	public static Object plain(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		if (v instanceof LocaleString) {
			return ((LocaleString) v).getLocaleValue();
		}
		if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return ((Number) v).longValue();
		}
		return v;
	}

	public static Long toLong(Object v) {
		v = plain(v);
		if (v == null) {
			return null;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1L : 0L;
		}
		String s = v.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		return new BigDecimal(s).longValue();
	}

	public static BigDecimal toBigDecimal(Object v) {
		v = plain(v);
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Long) {
			return BigDecimal.valueOf((Long) v);
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	public static boolean toBoolean(Object v) {
		v = plain(v);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
	}

	public static Date toDate(Object v) {
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		String s = v.toString();
		try {
			return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a date: " + s, e);
		}
	}

	/** Compares two field values: numbers by value, dates by time, others as text; null sorts first. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static int compare(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if ((a instanceof Number || a instanceof Boolean) && (b instanceof Number || b instanceof Boolean || isNumber(b))
				|| a instanceof String && isNumber(a) && b instanceof Number) {
			return toBigDecimal(a instanceof Boolean ? toLong(a) : a).compareTo(toBigDecimal(b instanceof Boolean ? toLong(b) : b));
		}
		if (a instanceof Date || b instanceof Date) {
			return toDate(a).compareTo(toDate(b));
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	/** Equality as a database column sees it: a field never set holds its default, 0 or blank text. */
	public static boolean same(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			Object other = a == null ? b : a;
			return other == null || other instanceof String && ((String) other).trim().isEmpty()
					|| other instanceof Number && toBigDecimal(other).signum() == 0;
		}
		if (a instanceof String && b instanceof String) {
			return ((String) a).trim().equals(((String) b).trim());
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return toBoolean(a) == toBoolean(b);
		}
		return compare(a, b) == 0;
	}

	private static boolean isNumber(Object v) {
		if (v instanceof Number) {
			return true;
		}
		String s = v.toString().trim();
		return !s.isEmpty() && s.matches("-?\\d+(\\.\\d+)?");
	}
}
