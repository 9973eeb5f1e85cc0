/*
 * Part of the host platform stand-in: lenient conversions and comparisons shared by DynamicObject, queries,
 * filters and DataSets.
 */
package kd.bos.store;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {
	private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

	private Values() {
	}

	/** A reference is compared and selected by its id; a text by its value; a small integer as a Long. */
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
		if (v == null || v instanceof Long) {
			return (Long) v;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		BigDecimal d = toBigDecimal(v);
		return d == null ? null : d.longValue();
	}

	public static Integer toInteger(Object v) {
		Long l = toLong(v);
		return l == null ? null : l.intValue();
	}

	public static BigDecimal toBigDecimal(Object v) {
		v = plain(v);
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof BigInteger) {
			return new BigDecimal((BigInteger) v);
		}
		if (v instanceof Double || v instanceof Float) {
			return BigDecimal.valueOf(((Number) v).doubleValue());
		}
		if (v instanceof Number) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	/** true for true, a non-zero number, "1" or "true"; null stays null. */
	public static Boolean toBoolean(Object v) {
		v = plain(v);
		if (v == null || v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return toBigDecimal(v).signum() != 0;
		}
		String s = v.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	public static Date toDate(Object v) {
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		if (v instanceof LocalDate) {
			return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
		}
		if (v instanceof LocalDateTime) {
			return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
		}
		String s = v.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		Date d = parseDate(s);
		if (d == null) {
			throw new IllegalArgumentException("not a date: " + s);
		}
		return d;
	}

	/** The date in one of the forms yyyy-MM-dd[ HH:mm[:ss]], or null. */
	public static Date parseDate(String s) {
		for (String pattern : DATE_PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = format.parse(s, pos);
			if (d != null && pos.getIndex() == s.length()) {
				return d;
			}
		}
		return null;
	}

	public static boolean isIntegral(Object v) {
		return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
	}

	/**
	 * Compares two values, null first: numbers by value whatever their class, dates by time (a string against a
	 * date is read as a date), booleans against booleans, numbers or '1'/'0', a number against a numeric
	 * string by value; anything else by its text.
	 */
	public static int compare(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return toBigDecimal(a).compareTo(toBigDecimal(b));
		}
		if (a instanceof Date || b instanceof Date) {
			Date x = a instanceof Date ? (Date) a : parseDate(a.toString().trim());
			Date y = b instanceof Date ? (Date) b : parseDate(b.toString().trim());
			if (x != null && y != null) {
				return Long.compare(x.getTime(), y.getTime());
			}
		} else if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(toBoolean(a), toBoolean(b));
		} else if (a instanceof Number || b instanceof Number) {
			BigDecimal x = tryNumber(a);
			BigDecimal y = tryNumber(b);
			if (x != null && y != null) {
				return x.compareTo(y);
			}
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
		return compare(a, b) == 0;
	}

	/** A form of the value for equality in joins, groups and distinct: equal numbers of any class give equal keys. */
	public static Object key(Object v) {
		if (v instanceof Number) {
			BigDecimal d = toBigDecimal(v);
			return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
		}
		if (v instanceof Date) {
			return new DateKey(((Date) v).getTime());
		}
		if (v instanceof Character) {
			return v.toString();
		}
		return v;
	}

	private static BigDecimal tryNumber(Object v) {
		try {
			return toBigDecimal(v);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private record DateKey(long time) {
	}
}
