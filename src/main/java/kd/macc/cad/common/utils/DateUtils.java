package kd.macc.cad.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers of the cost-accounting code: day boundaries, the default validity range of price bills,
 * the price date of collected bills, formatting and parsing.
 */
public final class DateUtils {

	/** Pattern used when no pattern is given, and by {@link #parseShortDate(String)}. */
	public static final String SHORT_DATE_PATTERN = "yyyy-MM-dd";

	/** Default effective date of a price bill: 1900-01-01 00:00:00. */
	private static final long DEFAULT_EFFECT_DATE = dateOf(1900, 1, 1);

	/** Default expiry date of a price bill: 2999-12-31 00:00:00. */
	private static final long DEFAULT_EXP_DATE = dateOf(2999, 12, 31);

	private DateUtils() {
	}

	/**
	 * Midnight (00:00:00.000) of the given date's day; null for null.
	 */
	public static Date getDayStartTime(Date date) {
		if (date == null) {
			return null;
		}
		// Uses the JVM's default time zone, so the result is local midnight.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * The effective date given to a price bill valid since always: 1900-01-01. A new Date on each call,
	 * so callers may change it.
	 */
	public static Date getDefaultEffectDate() {
		// The millisecond value is fixed once when the class loads, in the default zone of that
		// moment.
		return new Date(DEFAULT_EFFECT_DATE);
	}

	/**
	 * The expiry date given to a price bill valid until further notice: 2999-12-31. Validity is the
	 * half-open range effectdate &lt;= date &lt; expdate. A new Date on each call.
	 */
	public static Date getDeFaultExpDate() {
		return new Date(DEFAULT_EXP_DATE);
	}

	/**
	 * The price date of a collected bill, derived from its source bill's audit and book dates: the audit
	 * date while it lies in the same year and month as the book date, the book date otherwise (a bill
	 * audited in another month is priced in the month it is booked). With one of the two dates missing
	 * the other is returned; with both missing, null.
	 */
	public static Date getPriceDate(Date auditDate, Date bookDate) {
		if (auditDate == null) {
			return bookDate;
		}
		if (bookDate == null) {
			return auditDate;
		}
		// A bill audited on the 28th of one month and booked on the 3rd of the next gets the book
		// date. Audited and booked in the same month, it keeps the audit date.
		return isSameYearMonth(auditDate, bookDate) ? auditDate : bookDate;
	}

	/**
	 * Whether both dates fall in the same year and month; false when either is null.
	 */
	public static boolean isSameYearMonth(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			return false;
		}
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		// Comparing YEAR as well keeps the same month of different years apart.
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
				&& cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
	}

	/**
	 * Formats a date with the given pattern, or with yyyy-MM-dd when the pattern is null or blank; null
	 * for a null date.
	 */
	public static String formatDate(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		String usePattern = (pattern == null || pattern.trim().isEmpty()) ? SHORT_DATE_PATTERN : pattern;
		// SimpleDateFormat is not thread-safe, so each call makes its own instance.
		return new SimpleDateFormat(usePattern).format(date);
	}

	/**
	 * Parses a yyyy-MM-dd text (anything after the date part is ignored) into midnight of that day; null
	 * for null, blank or unparsable text.
	 */
	public static Date parseShortDate(String text) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(SHORT_DATE_PATTERN);
		// Non-lenient, so month 13 or day 02-30 gives null instead of rolling over into the next
		// month.
		format.setLenient(false);
		try {
			return format.parse(text.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	private static long dateOf(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		// clear() zeroes the milliseconds that set(...) leaves alone. Without it, the constants
		// would carry the millisecond of class loading.
		cal.clear();
		// Calendar months start at 0, hence month - 1.
		cal.set(year, month - 1, day, 0, 0, 0);
		return cal.getTimeInMillis();
	}
}
