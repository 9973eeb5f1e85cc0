package kd.macc.cad.common.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Time-of-day helpers of the cost-accounting code.
 */
public final class TimeUtils {

	private TimeUtils() {
	}

	/**
	 * The last instant (23:59:59.999) of the given date's day, in the system time zone.
	 */
	public static Date getDayEndTime(Date date) {
		// date must not be null; the zone is the JVM default at call time.
		LocalDateTime day = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
		// 999_000_000 nanoseconds is .999, the last millisecond a Date can hold.
		LocalDateTime end = LocalDateTime.of(day.toLocalDate(), LocalTime.of(23, 59, 59, 999_000_000));
		return Date.from(end.atZone(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * A bound of the current month ("month"), in the system time zone: its first day at 00:00 for
	 * LocalTime.MIN, its last day at the given time for any other time; getTime("month", LocalTime.MAX)
	 * is the month's last instant.
	 */
	public static Date getTime(String unit, LocalTime time) {
		if (!"month".equals(unit)) {
			throw new IllegalArgumentException("unsupported time unit: " + unit);
		}
		LocalDate today = LocalDateTime.ofInstant(TimeServiceHelper.now().toInstant(), ZoneId.systemDefault()).toLocalDate();
		// Any time other than MIN picks the last day, so LocalTime.NOON gives noon of the month's
		// last day. Today comes from TimeServiceHelper.now(), not from the JVM clock.
		LocalDate day = LocalTime.MIN.equals(time) ? today.withDayOfMonth(1) : today.withDayOfMonth(today.lengthOfMonth());
		return Date.from(LocalDateTime.of(day, time).atZone(ZoneId.systemDefault()).toInstant());
	}
}
