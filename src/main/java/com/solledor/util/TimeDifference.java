package com.solledor.util;

import java.util.Calendar;

/**
 * How long ago then was, in its largest whole unit: days, hours, minutes or seconds. A time in the
 * future counts as now.
 */
public class TimeDifference {
	public final Calendar then = Calendar.getInstance();

	/**
	 * Seconds per unit, largest first; index i here matches UNITS[i] and the letter at i in
	 * "dhms".
	 */
	private static final long[] SECONDS = { 86400, 3600, 60, 1 };
	private static final String[] UNITS = { "day", "hour", "minute", "second" };

	private long seconds() {
		// A time in the future gives a negative difference, clamped to 0 so it reads as "0 seconds
		// ago".
		return Math.max(0, (System.currentTimeMillis() - then.getTimeInMillis()) / 1000);
	}

	/**
	 * Picks the first unit that fits into s, falling back to seconds: 90 gives 1 minute, 7200
	 * gives 2 hours, 0 gives 0 seconds.
	 */
	private static int unit(long s) {
		int i = 0;
		while (i < SECONDS.length - 1 && s < SECONDS[i]) i++;
		return i;
	}

	/** E.g. "5 minutes ago", "1 day ago". */
	public String ago() {
		long s = seconds();
		int i = unit(s);
		long n = s / SECONDS[i];
		return n + " " + UNITS[i] + (n == 1 ? "" : "s") + " ago";
	}

	/** E.g. "5m", "3d". */
	public String compact() {
		long s = seconds();
		int i = unit(s);
		return s / SECONDS[i] + "dhms".substring(i, i + 1);
	}
}
