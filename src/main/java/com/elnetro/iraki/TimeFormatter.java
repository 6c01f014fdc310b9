/*
 * Minutes are never folded into hours, so 3725 seconds gives "62:05".
 */
package com.elnetro.iraki;

/**
 * Formats a time in seconds as m:ss, for example 75 as "1:15".
 */
class TimeFormatter {
	static String format(int seconds) {
		int minutes = seconds / 60;
		int rest = seconds % 60;
		return minutes + (rest < 10 ? ":0" : ":") + rest;
	}
}
