package com.alsaro.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.alsaro.AppLogger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class AppUtil {
	/**
	 * Return true if two objects are equal or if both are null.
	 */
	public static boolean objectsEqual(Object a, Object b) {
		if (a == null) {
			return b == null;
		} else if (b == null) {
			return false; // a is not null, but b is
		}
		return a.equals(b);
	}

	/**
	 * Compare two strings, handling nulls.
	 */
	public static int compareStrings(String a, String b) {
		// Null sorts the same as "", so compareStrings(null, "") is 0.
		a = nullToEmpty(a);
		b = nullToEmpty(b);
		return a.compareTo(b);
	}

	/**
	 * String equals ignoring case, handling nulls.
	 */
	public static boolean equalsIgnoreCaseSafe(String a, String b) {
		if (a == null) {
			return b == null;
		} else if (b == null) {
			return false; // a is not null, but b is
		}
		return a.equalsIgnoreCase(b);
	}

	/**
	 * String equals, handling nulls.
	 */
	public static boolean equalsOptionalCase(String a, String b, boolean ignoreCase) {
		if (ignoreCase) {
			return equalsIgnoreCaseSafe(a, b);
		} else {
			return objectsEqual(a, b);
		}
	}

	/**
	 * Replace a null string with empty.
	 */
	public static String nullToEmpty(String s) {
		if (s == null) {
			return "";
		}
		return s;
	}

	/**
	 * Trim a string, returning "" for null strings.
	 */
	public static String trimNullSafe(String s) {
		if (s == null) {
			return "";
		} else {
			return s.trim();
		}
	}

	/** Return given string with trailing ellipsis if over given maxLength. */
	public static String ellipsize(String s, int maxLength, String ellipsis) {
		if (s == null) {
			return "";
		}
		// The string is trimmed before its length is measured, so surrounding whitespace never
		// forces an ellipsis.
		s = s.trim();
		if (s.length() > maxLength) {
			// The ellipsis counts toward maxLength. If maxLength is shorter than the ellipsis, the
			// whole ellipsis is returned and the result is longer than maxLength.
			s = s.substring(0, Math.max(0, maxLength - ellipsis.length())) + ellipsis;
		}
		return s;
	}

	/**
	 * Return the part of text after the first occurrence of start and before the first following occurrence of end;
	 * a start or end that is empty or not found leaves that side unchanged.
	 */
	public static String substringBetween(String text, String start, String end) {
		if (text != null) {
			if (hasText(start)) {
				int index = text.indexOf(start);
				if (index >= 0) {
					text = text.substring(index + start.length());
				}
			}
			if (hasText(end)) {
				int index = text.indexOf(end);
				if (index >= 0) {
					text = text.substring(0, index);
				}
			}
		}
		return text;
	}

	public static String defaultIfEmpty(String s, String defaultValue) {
		return (s == null || s.length() <= 0) ? defaultValue : s;
	}

	/**
	 * Return true if string is null or empty.
	 */
	public static boolean isBlank(String s) {
		return !hasText(s);
	}

	/**
	 * Analogous to {@link #defaultIfEmpty}.
	 */
	public static String defaultIfBlank(String s, String defaultValue) {
		return isBlank(s) ? defaultValue : s;
	}

	/**
	 * Return true if given string is not blank and starts with given text.
	 */
	public static boolean startsWithNonBlank(String text, String search) {
		if (isBlank(text)) {
			return false;
		}
		if (isBlank(search)) {
			return false;
		}
		return text.startsWith(search);
	}

	/**
	 * Return true if given string is not null or empty.
	 */
	public static boolean hasText(String str) {
		if (str == null) {
			return false;
		}
		return str.length() != 0;
	}

	/**
	 * Return given string trimmed of any given characters at either end.
	 */
	public static String trimChars(String str, String chars) {
		if (str == null) {
			return "";
		} else if (chars == null) {
			return str;
		}
		int start = 0, end = str.length();
		while (start < end && chars.indexOf(str.charAt(start)) != -1) {
			start++;
		}
		while (end > start && chars.indexOf(str.charAt(end - 1)) != -1) {
			end--;
		}
		return str.substring(start, end);
	}

	/**
	 * Parse truth from string in various forms.
	 */
	public static boolean parseBoolean(String text) {
		if (equalsIgnoreCaseSafe(text, "true")) {
			return true;
		} else if (equalsIgnoreCaseSafe(text, "yes")) {
			return true;
		} else if (equalsIgnoreCaseSafe(text, "on")) {
			return true;
		} else if (equalsIgnoreCaseSafe(text, "checked")) {
			return true;
		} else if (toLong(text) == 1) {
			return true;
		}
		return false;
	}

	public static String toE164(String phone) {
		String number = normalizePhoneWithPrefix(phone, false);
		if (number.startsWith("+")) { // already is
			return number;
		} else {
			// Numbers without a "+" after normalizing are taken as US numbers; the flag is false
			// so no "1" is already present, e.g. "(555) 123-4567" gives "+15551234567".
			return "+1" + number;
		}
	}

	/**
	 * Return 0 for empty or invalid string.
	 */
	public static double toDouble(String text) {
		return toDoubleOrDefault(text, 0.0);
	}

	/**
	 * Return defaultValue for empty or invalid string.
	 */
	public static double toDoubleOrDefault(String text, double defaultValue) {
		try {
			return Double.parseDouble(text);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Convert hex value to integer.
	 */
	private static int parseHex(String hex) {
		final String chars = "0123456789ABCDEF";
		int result = 0;
		for (int i = 0; i < hex.length(); i++) {
			char ch = hex.charAt(i);
			// Only uppercase hex is recognized; parsing stops at the first other character, so
			// "2g" gives 2 and "" gives 0. Values longer than 8 digits overflow int.
			int digit = chars.indexOf(ch);
			if (digit < 0) {
				break;
			}
			result = result * 16 + digit;
		}
		return result;
	}

	/**
	 * Parse list of hexadecimal characters delimited by spaces, e.g. "29 AB CD00".
	 */
	public static int[] parseHexList(String data) {
		// Splits on single spaces, so a double space gives an empty token that parses as 0.
		String[] tokens = data.split(" ");
		int[] result = new int[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			result[i] = parseHex(tokens[i]);
		}
		return result;
	}

	public static int toInt(String text) {
		return toIntOrDefault(text, 0);
	}

	public static int toIntOrDefault(String text, int defaultValue) {
		try {
			return Integer.parseInt(text);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static long toLong(String text) {
		return toLongOrDefault(text, 0);
	}

	/**
	 * The default is an int, so callers can't pass a long default outside the int range.
	 */
	public static long toLongOrDefault(String text, int defaultValue) {
		try {
			return Long.parseLong(text);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static boolean isEmail(String email) {
		if (TextUtils.isEmpty(email)) {
			return false;
		} else if (EMAIL_PATTERN.matcher(email).matches()) {
			return true;
		}
		return false;
	}

	public static int stringHash(String text) {
		return text == null ? 0 : text.hashCode();
	}

	public static Date dateAfterMillis(long millisecondsInFuture) {
		return new Date(currentTimeMillis() + millisecondsInFuture);
	}

	public static long currentTimeMillis() {
		return new Date().getTime();
	}

	public static Gson createGson() {
		GsonBuilder builder = new GsonBuilder();
		// This format has no zone marker; dates are written and read as UTC through DateAdapter
		// below.
		builder.setDateFormat("yyyy-MM-dd HH:mm:ss"); // zone-less format

		builder.registerTypeAdapter(Date.class, new DateAdapter());

		return builder.create();
	}

	public static int compareDates(Date date1, Date date2) {
		if (date1 == null) {
			if (date2 == null)
				return 0;
			return -1;
		}
		if (date2 == null)
			return 1;
		return date1.compareTo(date2);
	}

	/**
	 * Format a date in UTC like 2014-07-11 15:54:26 (not ISO-8601 zoned-time)
	 */
	public static String formatUtc(Date date) {
		return formatDateInZone(date, "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"));
	}

	public static String formatUtcMillis(Date time) {
		return formatDateInZone(time, "yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Format in default timezone, with zone marker
	 */
	public static String formatLocalDateTime(Date time) {
		return formatDateInZone(time, "yyyy-MM-dd HH:mm:ss z", TimeZone.getDefault());
	}

	public static Date parseUtcDate(String date) {
		return parseDateInZone(date, "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"));
	}

	public static boolean sleepQuietly(long pauseTimeMillis) {
		try {
			Thread.sleep(pauseTimeMillis);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	public static void runDelayed(long delay, final Runnable doThis) {
		// The MainThreadTask is created and not kept here; the delay and run are left to its
		// constructor.
		new MainThreadTask(delay) {
			@Override
			public void run() {
				doThis.run();
			}

		};
	}

	/**
	 * Return "hours" or "minutes", etc. for 0 or more items.
	 */
	public static String pluralize(long num, String singular, String plural) {
		// Only exactly 1 takes the singular, so 0 and negatives are plural.
		return (num == 1) ? singular : plural;
	}

	/** Return duration as readable text, e.g. "8 seconds" or "1:05 hours" */
	public static String humanizeDuration(long millis) {
		return formatElapsed(millis, true);
	}

	/**
	 * Return string of singular or plural unit, for 0 to infinity items.
	 */
	private static String formatAmount(long value, String[] unit) {
		return value + " " + pluralize(value, unit[0], unit[1]);
	}

	/** Return string like "1 hour 3 minutes" or "1:03 hours". */
	private static String formatCompound(long big, String bigs[], long small, String smalls[], boolean useShortFormat,
			int padToDigits) {
		if (useShortFormat) {
			// e.g. 70 minutes = "1:10 hours"
			return big + ":" + padLeftZeros(small, padToDigits) + " " + bigs[1];
		} else {
			// e.g. 61 minutes = "1 hour 1 minute"
			return big + " " + pluralize(big, bigs[0], bigs[1]) + " " + small + " "
					+ pluralize(small, smalls[0], smalls[1]);
		}
	}

	private static String formatElapsed(final long millis, boolean useShortFormat) {
		final String seconds[] = new String[] { "second", "seconds" };
		final String minutes[] = new String[] { "minute", "minutes" };
		final String hours[] = new String[] { "hour", "hours" };
		final String days[] = new String[] { "day", "days" };
		{
			final int shortSeconds = 10;
			// Under 10 seconds, any millisecond remainder is shown at millisecond precision, e.g.
			// 1050 ms gives "1.050 sec".
			if (millis < shortSeconds * 1000) {
				final long wholeSeconds = millis / 1000;
				final long remainderMillis = millis % 1000;
				if (remainderMillis > 0) {
					return wholeSeconds + "." + padLeftZeros(remainderMillis, 3) + " sec";
				}
				return formatAmount(wholeSeconds, seconds);
			}
		}
		// From here on the value is rounded to the nearest second, e.g. 89600 ms gives 90 sec and
		// moves into the minutes branch.
		long sec = (millis + 500) / 1000; // round to nearest second
		{
			final int noMinutesUntil = 90;
			if (sec < noMinutesUntil) {
				return formatAmount(sec, seconds);
			}
		}
		if (sec < 600) { // minutes and seconds
			final long s = sec % 60;
			// in short format, a value close to a whole minute is given in minutes only
			if (s > 2 && s < 58 || !useShortFormat) {
				return formatCompound(sec / 60, minutes, s, seconds, useShortFormat, 2);
			}
			return formatAmount((sec + 2) / 60, minutes);
		} else if (sec < 3600) {
			final long m = sec / 60;
			// From 10 minutes to just under an hour only whole minutes are shown, truncated; the
			// remaining seconds are not used.
			sec = m % 60;
			return formatAmount(m, minutes);
		} else if (sec < 3 * 3600) { // hours and minutes
			final long m = sec / 60;
			final long min = m % 60;
			// Adding one minute before dividing lets 119:59 minutes count as 2 hours, which
			// matches the case below where 59 leftover minutes is shown in hours only.
			final long h = (m + 1) / 60;
			// in short format, a value close to a whole hour is given in hours only
			if (min > 1 && min < 59 || !useShortFormat) {
				return formatCompound(h, hours, min, minutes, useShortFormat, 2);
			}
			return formatAmount(h, hours);
		} else if (sec < 24 * 3600) { // hours only
			// Adds a minute, so 4:59:30 becomes "5 hours"; other values truncate to whole hours.
			return formatAmount((sec + 60) / 3600, hours);
		} else if (sec < 3 * 24 * 3600) { // days and hours (truncate hours)
			// The extra minute rounds 23:59 up to a whole day; hours past the day are truncated,
			// e.g. 30 hours gives "1:06 days" in short format.
			final long h = (sec + 60) / 3600;
			final long hr = h % 24;
			final long d = h / 24;
			if (hr <= 0 && useShortFormat) { // clean round number, just use big units
				return formatAmount(d, days);
			}
			return formatCompound(d, days, hr, hours, useShortFormat, 2);
		} else { // days only
			// Adds one hour before truncating, so 3 days 23 hours still reads "3 days" while 3
			// days 23:01 reads "4 days".
			return formatAmount((sec + 60*60) / (24*3600), days);
		}
	}

	private static String padLeftZeros(long value, int padTo) {
		String s = value + "";
		while (s.length() < padTo) {
			s = "0" + s;
		}
		return s;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static File getPublicDirectory() {
		File dir = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		} else {
			dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		}
		// The mkdirs result is ignored; the directory may still not exist when it is returned.
		dir.mkdirs();
		return dir;
	}

	public static String formatDate(Date date,
			String format) {
		return formatDateInZone(date, format, TimeZone.getDefault());
	}

	public static String formatDateInZone(Date date, String format,
			TimeZone timeZone) {
		if (date == null) {
			return null;
		}
		// A new formatter is created on each call because SimpleDateFormat can't be shared between
		// threads. Locale.US keeps digits and names the same on every device.
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
		formatter.setTimeZone(timeZone);
		try {
			return formatter.format(date);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Parse given input per format into a date in the given time zone.
	 * Returns null if input is invalid.
	 */
	public static Date parseDateInZone(String input, String format,
			TimeZone timeZone) {
		if (input == null) {
			return null;
		}
		SimpleDateFormat parser = new SimpleDateFormat(
				format, Locale.US);
		parser.setTimeZone(timeZone);
		try {
			// Parsing is lenient by default, so out-of-range fields such as month 13 roll over
			// instead of returning null.
			return parser.parse(input);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Keep digits and a leading "+", normalizing international prefixes; returns empty string for null.
	 */
	public static String normalizePhone(String s) {
		return normalizePhoneWithPrefix(s, false);
	}
	
	public static String normalizePhoneWithPrefix(String s, boolean includeCountryCodeIfValidAndMissing) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+' && sb.length() == 0) { // only if at front of number
				sb.append(c);
			} else if (c >= '0' && c <= '9') {
				sb.append(c);
			}
		}
		String normalized = sb.toString();
		// The order of these checks matters: "+1", "0111" and "001" must come before the general
		// "+", "011" and "00" rules, or a US number written internationally would keep a "+" and
		// be treated as foreign. E.g. "001 555 1234" gives "5551234", while "0044 20" gives
		// "+4420".
		if (normalized.startsWith("+1")) {
			String ccPrefix = includeCountryCodeIfValidAndMissing ? "1" : "";
			return ccPrefix + normalized.substring(2);
		} else if (normalized.startsWith("0111")) {
			String ccPrefix = includeCountryCodeIfValidAndMissing ? "1" : "";
			return ccPrefix + normalized.substring(4);
		} else if (normalized.startsWith("001")) {
			String ccPrefix = includeCountryCodeIfValidAndMissing ? "1" : "";
			return ccPrefix + normalized.substring(3);

		} else if (normalized.startsWith("+")) {
			return "+" + normalized.substring(1);
		} else if (normalized.startsWith("011")) { // typical international AC
			return "+" + normalized.substring(3);
		} else if (normalized.startsWith("00")) {
			return "+" + normalized.substring(2);
		} else if (normalized.startsWith("1")) {
			String ccPrefix = includeCountryCodeIfValidAndMissing ? "1" : "";
			return ccPrefix + normalized.substring(1);
		} else {
			return normalized;
		}
	}

	/**
	 * Return true if given phone number appears valid: an international number with a known country code, or a
	 * 10-digit US number passing basic area code checks.
	 */
	public static boolean isValidPhone(String phone) {
		String number = normalizePhone(phone);
		if (number.length() < 5) {
			return false;
		}
		if (number.startsWith("+")) { // international number
			return isValidIntlNumber(number);
		}
		return isValidUsNumber(number);
	}

	private static boolean isValidUsNumber(String number) {
		if (number.length() != 10) {
			return false;
		}
		final String possibleAreaCodeFirstDigits = "23456789";
		if (possibleAreaCodeFirstDigits.indexOf(number.charAt(0)) == -1) {
			return false;
		}
		// Rejects area codes whose second and third digits match (e.g. 211, 333), except 8xx codes
		// such as 800 or 888; 811 stays rejected.
		if (number.charAt(1) == number.charAt(2) && (number.charAt(0) != '8' || number.charAt(1) == '1')) {
			// disallow repeated digits in last two numbers of area code, except 8xx codes such as 800 (811 stays disallowed)
			return false;
		}
		if (number.charAt(1) == '9') {
			return false;
		}
		// Skips the area code and rejects the 555-1212 exchange and line.
		if (number.substring(3).startsWith("5551212")) {
			return false;
		}
		if (number.startsWith("37") || number.startsWith("96")) {
			return false;
		}
		return true;
	}

	/**
	 * Return true if given international number starts with "+" followed by a known country code.
	 */
	private static boolean isValidIntlNumber(String number) {
		// given a cc/ac number, starting with +cccc..., all we're trying to do is to verify if it partly matches an existing pattern
		if (!number.startsWith("+")) {
			return false;
		}
		// Codes are matched by prefix only, tried as 1, 2 and then 3 digits after the "+"; the "|"
		// delimiters keep "+3" from matching "|31|". A number shorter than 4 characters would
		// throw from substring, but isValidPhone only calls this with at least 5.
		String codes = "|20|210|211|212|213|214|215|217|218|219|220|221|222|223|224|226|227|228|229|230|231|235|236|237|238|240|241|242|243|244|246|247|248|249|250|252|253|254|255|256|257|259|260|263|264|265|266|267|268|269|27|28|290|292|293|294|295|296|297|298|299|31|32|33|350|351|353|354|355|357|359|370|371|374|375|377|38|380|381|385|389|40|42|43|45|46|47|49|500|501|502|503|504|505|506|507|508|509|51|52|54|55|56|57|58|590|591|592|593|594|595|596|597|598|60|61|62|63|64|65|66|670|671|673|674|676|677|679|680|682|685|686|687|689|690|808|81|84|850|852|853|855|856|86|871|872|873|874|880|90|93|95|961|962|963|964|965|967|968|969|971|972|973|974|975|976|977|98|993|994|995|387|39|41|53|672|7|809|91|372|291|251|358|233|30|245|36|225|82|352|261|960|356|692|691|373|258|599|234|683|92|675|48|262|684|239|966|232|34|94|886|216|688|44|678|681|";
		// One digit country codes:
		if (codes.contains("|" + number.substring(1, 2) + "|")) {
			return true;
		}
		// Two digit country codes:
		if (codes.contains("|" + number.substring(1, 3) + "|")) {
			return true;
		}
		// Three digit country codes:
		if (codes.contains("|" + number.substring(1, 4) + "|")) {
			return true;
		}
		return false;
	}

	public static byte[] decodeBase64(String string) {
		return Base64.decode(string, Base64.DEFAULT);
	}

	public static int dpToPx(Context c, int dp) {
		float xdpi = c.getResources().getDisplayMetrics().xdpi;
		// Scales by the horizontal physical dpi, not the density bucket from the display metrics,
		// so the result follows the screen's real pixel density.
		float density = xdpi / DisplayMetrics.DENSITY_DEFAULT;
		return Math.round(dp * density);
	}

	public static void copyFile(File from, File to) {
		try {
			// The input is closed on both paths. A close failure on the error path is ignored so
			// that the original exception is the one rethrown.
			InputStream in = new FileInputStream(from);
			try {
				writeStreamToFile(in, to);
			} catch (Throwable e) {
				try {
					in.close();
				} catch (Throwable ignored) {
				}
				throw e;
			}
			in.close();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static void writeStreamToFile(InputStream in, File destination) {
		try {
			File parent = destination.getParentFile();
			// A failure to create the parent is only logged; opening the output stream below then
			// fails and its exception is rethrown unchecked.
			if (parent != null && !parent.isDirectory()) {
				boolean ok = parent.mkdirs();
				if (!ok) {
					AppLogger.logInfo(AppUtil.class, "output directory doesn't exist and failed to create: " + parent.getPath());
				}
			}
			OutputStream out = new FileOutputStream(destination);
			try {
				copyStream(in, out);
			} catch (Throwable e) {
				try {
					out.close();
				} catch (Throwable ignored) {
				}
				throw e;
			}
			out.close();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		// Reads continue while more than 0 bytes come back; -1 means end of stream.
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Rethrow any throwable, checked or not, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so any Throwable, even a checked one, is thrown as is.
		// The RuntimeException return type lets callers write "throw sneakyThrow(e)", and nothing
		// is ever actually returned.
		throw (T) thrown;
	}

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Pattern for e-mail addresses.
	 */
	public static final Pattern EMAIL_PATTERN = Pattern
			.compile(
					"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9]){0,1}\\.)+[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9]\\.{0,1}");

	private static final Pattern USERNAME_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}");

	private static class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
		@Override
		public synchronized JsonElement serialize(Date date,
				Type type, JsonSerializationContext jsc) {
			// A null date is written as "" rather than JSON null; reading "" back gives null
			// because parsing fails.
			return new JsonPrimitive(nullToEmpty(formatUtc(date)));
		}

		@Override
		public synchronized Date deserialize(JsonElement element, Type type,
				JsonDeserializationContext jdc) {
			// stored without a timezone marker, so parse as UTC
			return parseUtcDate(element.getAsString());

		}
	}

}
