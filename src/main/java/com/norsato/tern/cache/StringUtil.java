/*
 * Static text helpers used across the program: emptiness checks, null-safe text and integer
 * conversions, the fixed date text and its parser, stack-trace text for logs, and a lower-case hex
 * SHA-1 of trimmed UTF-8 text. Nothing is shared between calls except the logger and the two level
 * flags.
 */
package com.norsato.tern.cache;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Text helpers shared by the whole app: the logger, null-safe conversions, the date text that
 * travels on the wire and sits in SQLite (it sorts as text in time order) and the request signature.
 */
public final class StringUtil {

	public static final Log LOG = LogFactory.getLog(StringUtil.class);
	/**
	 * Both flags are read once when the class loads, so a log level changed later is not reflected
	 * in them.
	 */
	public static final boolean traceEnabled = LOG.isTraceEnabled();
	public static final boolean warnEnabled = LOG.isWarnEnabled();

	/**
	 * Every field is zero-padded and fixed-width, with the largest unit first, which is why the
	 * text sorts in time order. Milliseconds are dropped and no zone is written, so the default
	 * zone is used both ways.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** Never null: null gives "". */
	public static String toString(Object o) {
		return o == null ? "" : o.toString();
	}

	/** null stays null. */
	public static String asString(Object o) {
		return o == null ? null : o.toString();
	}

	public static int toInt(String s) {
		return toIntOrDefault(s, 0);
	}

	public static int toIntOrDefault(String s, int def) {
		try {
			// A null s throws NullPointerException, which is caught here like a
			// NumberFormatException. So " 42 " gives 42, while "4x", null or "3000000000" (beyond
			// int range) give def.
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** Non-null trimmed text. */
	public static String normalize(String s) {
		return s == null ? "" : s.trim();
	}

	public static String formatDate(Date d) {
		// A new formatter is made on every call, so no SimpleDateFormat instance, which is not
		// thread-safe, is ever shared between threads.
		return d == null ? null : new SimpleDateFormat(DATE_FORMAT).format(d);
	}

	public static Date parseDate(String s) {
		if (isBlank(s))
			return null;
		try {
			// DateFormat.parse reads from the start and ignores any text after a match; text that
			// does not match gives null rather than an exception.
			return new SimpleDateFormat(DATE_FORMAT).parse(s.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	public static String formatTimestamp(Date d) {
		// Unlike formatDate, this keeps milliseconds, and the pattern's final space becomes part
		// of the result.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ").format(d);
	}

	public static StringBuilder formatError(Throwable t, StringBuilder sb) {
		if (sb == null)
			sb = new StringBuilder();
		// The trace goes after one space, and the builder is returned so that calls can chain.
		return sb.append(' ').append(getStackTrace(t));
	}

	public static String getStackTrace(Throwable t) {
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		return w.toString();
	}

	/** Lower-case hex SHA-1 of the UTF-8 text: the Z-SIGN header, which the server checks the same way. */
	public static String sign(String s) {
		try {
			// The text is trimmed first, so " k " and "k" sign alike and null signs like the empty
			// text.
			byte[] d = MessageDigest.getInstance("SHA-1").digest(normalize(s).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(d.length * 2);
			// Each byte gives two digits, high nibble first, and the & 15 drops the sign
			// extension. For byte -85, (-85 >> 4) is -6, -6 & 15 = 10, and -85 & 15 = 11, giving
			// "ab".
			for (byte b : d)
				sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Wrapped as an unchecked exception, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	/** The app key as it is sent: the same digest as {@link #sign}. */
	public static String encode(String s) {
		return sign(s);
	}
}
