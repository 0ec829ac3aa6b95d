/*
 * Collects static helpers for the ticket screens: GMT+8 date formatting and relative day labels,
 * checks on e-mail, mobile and ID card input, a lookup from coach or order classes to their
 * screens, an error log on external storage, and the shared Apache HTTP client. The date
 * formatters are created lazily on first use and then reused by every call. The log methods all
 * work on one gtg.log file, which writeLog appends to and readLogGzip and deleteLog read or
 * remove.
 */
package com.norsato.station.gtg.ui.format;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.norsato.station.gtg.ui.OrderBookDetailActivity;
import com.norsato.station.gtg.ui.OrderBookEditActivity;
import com.norsato.station.gtg.ui.OrderBusDetailActivity;
import com.norsato.station.gtg.ui.OrderBusEditActivity;
import com.norsato.station.gtg.ui.OrderPanyuDetailActivity;
import com.norsato.station.gtg.ui.OrderPanyuEditActivity;
import com.norsato.station.gtg.ui.OrderPmpBusDetailActivity;
import com.norsato.station.gtg.ui.OrderPmpBusEditActivity;
import com.norsato.station.gtg.ui.OrderPmpPanyuBusDetailActivity;
import com.norsato.station.gtg.ui.OrderPmpPanyuBusEditActivity;
import com.norsato.tern.cache.StringUtil;
import com.norsato.ticket.BookCoach;
import com.norsato.ticket.BookTicketOrder;
import com.norsato.ticket.BusTicketOrder;
import com.norsato.ticket.Coach96900;
import com.norsato.ticket.CoachPmp;
import com.norsato.ticket.PanyuCoach;
import com.norsato.ticket.PanyuTicketOrder;
import com.norsato.ticket.PmpBusTicketOrder;
import com.norsato.ticket.PmpPanyuCoach;
import com.norsato.ticket.PmpPanyuTicketOrder;
import com.norsato.util.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public final class GtgUtil {
	/**
	 * Indexed by day offset plus one, so -1 (yesterday) through 2 (the day after tomorrow) map to
	 * positions 0 to 3 in getRelativeDayName and getDayLabel.
	 */
	public static final String[] relativeDayNames = { "昨天", "今天", "明天", "后天" };
	/**
	 * Ordered Sunday first so that Calendar.DAY_OF_WEEK minus one indexes it directly.
	 */
	public static final String[] weekdayNames = { "周日", "周一", "周二", "周三",
			"周四", "周五", "周六" };
	/**
	 * Both patterns match an eight-digit yyyyMMdd string with years 1900 to 2099 and check day
	 * ranges per month; they differ only in whether February 29 is allowed.
	 */
	private static final Pattern leapYearDatePattern, // 闰年日期正则表达式
			commonYearDatePattern; // 普通年份日期正则表达式

	// 身份证省份代码
	private static final int provinceCodes[] = { 11, 12, 13, 14, 15, 21, 22,
			23, 31, 32, 33, 34, 35, 36, 37, 41, 42, 43, 44, 45, 46, 50, 51, 52,
			53, 54, 61, 62, 63, 64, 65, 71, 81, 82, 91 };
	// 身份证前17位的加权系数
	private static final int idWeights[] = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7,
			9, 10, 5, 8, 4, 2 };

	// 加权和除以11的余数对应的校验码
	private static final char checkChars[] = { '1', '0', 'X', '9', '8', '7',
			'6', '5', '4', '3', '2' };

	/**
	 * Keys are exact runtime classes: coach types map to their edit screen and ticket order types
	 * to their detail screen, so a subclass finds no entry.
	 */
	private static final Map editActivityMap = new HashMap();

	private static SimpleDateFormat shortTimeFormat;
	private static SimpleDateFormat dateFormat;
	private static SimpleDateFormat dateTimeFormat;
	private static SimpleDateFormat timeFormat;
	static {
		leapYearDatePattern = Pattern
				.compile("(19|20)[0-9]{2}((01|03|05|07|08|10|12)(0[1-9]|[1-2][0-9]|3[0-1])|(04|06|09|11)(0[1-9]|[1-2][0-9]|30)|02(0[1-9]|[1-2][0-9]))");
		commonYearDatePattern = Pattern
				.compile("(19|20)[0-9]{2}((01|03|05|07|08|10|12)(0[1-9]|[1-2][0-9]|3[0-1])|(04|06|09|11)(0[1-9]|[1-2][0-9]|30)|02(0[1-9]|1[0-9]|2[0-8]))");

		editActivityMap.put(BookCoach.class, OrderBookEditActivity.class);
		editActivityMap.put(Coach96900.class, OrderBusEditActivity.class);
		editActivityMap.put(CoachPmp.class, OrderPmpBusEditActivity.class);

		editActivityMap.put(BookTicketOrder.class,
				OrderBookDetailActivity.class);
		editActivityMap.put(BusTicketOrder.class, OrderBusDetailActivity.class);
		editActivityMap.put(PmpBusTicketOrder.class,
				OrderPmpBusDetailActivity.class);

		editActivityMap.put(PanyuCoach.class, OrderPanyuEditActivity.class);
		editActivityMap.put(PmpPanyuCoach.class,
				OrderPmpPanyuBusEditActivity.class);

		editActivityMap
				.put(PanyuTicketOrder.class, OrderPanyuDetailActivity.class);
		editActivityMap.put(PmpPanyuTicketOrder.class,
				OrderPmpPanyuBusDetailActivity.class);
	}

	/**
	 * Built on first use and shared by formatDateTime and formatDateTimeDefault, which therefore
	 * give identical output; the zone is fixed at GMT+8 whatever the device zone is.
	 */
	private static SimpleDateFormat getDateTimeFormat() {
		if (dateTimeFormat == null) {
			dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		}
		return dateTimeFormat;
	}

	public static String formatDateTime(final Date date) {
		return date == null ? "" : getDateTimeFormat().format(date);
	}

	/*
	 * 返回时间格式化后的字符串
	 */
	public static String formatTime(final Date date) {
		if (date == null)
			return "";
		if (shortTimeFormat == null) {
			shortTimeFormat = new SimpleDateFormat("HH:mm");
			shortTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		}
		return shortTimeFormat.format(date);
	}

	/**
	 * Returns null for any class not registered in the static block.
	 */
	public static Class getEditActivity(Class clazz) {
		return (Class) editActivityMap.get(clazz);
	}

	/**
	 * Ignores any size from the caller and converts a fixed 250 dp, rounding to nearest: at
	 * density 1.5, 250 × 1.5 + 0.5 = 375.5, truncated to 375.
	 */
	public static int dpToPx(DisplayMetrics metrics) {
		return (int) (250F * metrics.density + 0.5F);
	}

	/**
	 * 判断邮箱格式是否正确
	 */
	public static boolean isValidEmail(final String value) {
		if (TextUtils.isEmpty(value))
			return false;
		// Accepts either an ASCII or a full-width at sign and needs at least one dot after it; the
		// pattern is compiled again on every call.
		final Pattern p = Pattern
				.compile("\\w+((-\\w+)|(\\.\\w+))*(\\@|＠)[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z0-9]+");
		final Matcher m = p.matcher(value);
		return m.matches();

	}

	/**
	 * 判断手机格式是否正确
	 */
	public static boolean isValidPhone(final String value) {
		if (TextUtils.isEmpty(value))
			return false;
		// Requires exactly 11 digits that start with 13, 14, 15, 17 or 18.
		final Pattern p = Pattern.compile("^(13|14|15|17|18)\\d{9}$");
		final Matcher m = p.matcher(value);
		return m.matches();
	}

	/**
	 * 验证身份证合法性
	 */
	public static boolean isValidIdCard(final String idCard) {
		boolean result = false;
		// Upper-casing lets a lower-case x check character compare equal to 'X' later on.
		String value = StringUtil.toString(idCard).toUpperCase();
		if (TextUtils.isEmpty(value)) {
			return result;
		} else if (value.length() < 15) {
			return result;
		} else {
			int provinceCode;
			try {
				// The first two characters must parse as a number found in provinceCodes; a
				// non-numeric prefix rejects the card at once.
				provinceCode = Integer.parseInt(value.substring(0, 2));
			} catch (NumberFormatException e) {
				return result;
			}
			int i = 0;
			while ((i < provinceCodes.length)
					&& (provinceCodes[i] != provinceCode)) {
				i++;
			}
			if (i == provinceCodes.length) {
				return result;
			} else if (15 == value.length()) {
				// The 15-character form holds a two-digit year at positions 6 to 11, so '19' is
				// prefixed to form a full yyyyMMdd date for isValidDate.
				result = isValidDate("19" + value.substring(6, 12));

			} else if (18 == value.length()) {
				// validate the date part
				if (isValidDate(value.substring(6, 14))) {
					char[] chars = value.toCharArray();
					int sum = 0;
					for (i = 0; i < 17; i++) {
						// Subtracting 48, the code of '0', turns each digit character into its
						// value before weighting.
						sum = sum + (chars[i] - 48) * idWeights[i];
					}
					// The weighted sum modulo 11 picks the expected check character: a remainder
					// of 2, for example, requires 'X' as the 18th character.
					result = (checkChars[sum % 11] == chars[17]);
				}
			} else {
				return result;
			}
		}
		return result;

	}

	/**
	 * Reads the year from the first four characters and uses the leap-year rule to choose the
	 * pattern: 20000229 passes because 2000 is divisible by 400, while 19000229 fails because 1900
	 * is divisible by 100 but not by 400.
	 */
	private static boolean isValidDate(String str) {
		Pattern pattern;

		int year;
		try {
			year = Integer.parseInt(str.substring(0, 4));
		} catch (NumberFormatException e) {
			return false;
		}
		if (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) {
			pattern = leapYearDatePattern;
		} else {
			pattern = commonYearDatePattern;
		}
		return pattern.matcher(str).matches();
	}

	/**
	 * 返回日期格式化后的字符串
	 */
	public static String formatDate(final Date date) {
		if (date == null)
			return "";
		if (null == dateFormat) {
			// Unlike the other formatters, this one names Locale.CHINA explicitly.
			dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		}
		return dateFormat.format(date);
	}

	public static String formatDateTimeDefault(final Date date) {
		return date == null ? "" : getDateTimeFormat().format(date);
	}

	/**
	 * Relative to the external storage root; writeLog, readLogGzip and deleteLog all build the
	 * same gtg.log path from it.
	 */
	private static final String logDirPath = "com" + File.separator + "norsato"
			+ File.separator + "station";

	public static void logError(final Throwable error, final String gtgVersion) {
		writeLog(StringUtil.getStackTrace(error), gtgVersion);
	}

	/**
	 * Synchronized so that concurrent calls append whole entries one after another; nothing is
	 * written when external storage is not mounted.
	 */
	public static synchronized void writeLog(String error, String gtgVersion) {
		if (android.os.Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			File dir = new File(Environment.getExternalStorageDirectory()
					.getPath() + File.separator + logDirPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File logFile = new File(dir.getPath() + File.separator + "gtg.log");
			// Opened in append mode, so entries accumulate until deleteLog removes the file.
			try (OutputStreamWriter writer = new OutputStreamWriter(
					new FileOutputStream(logFile, true), "UTF-8")) {
				// Each entry is a timestamp with ' v' and the version on one line, then the error
				// text, each ended by CRLF.
				writer.write(StringUtil.formatTimestamp(new Date()));
				writer.write(" v");
				writer.write(gtgVersion + "\r\n");
				writer.write(error);
				writer.write("\r\n");
				writer.flush();
			} catch (IOException e) {
				StringUtil.LOG.error(e, e);
			}
		}
	}

	/**
	 * Returns the whole log gzip-compressed in memory, or null when storage is unmounted, the file
	 * is absent or reading fails.
	 */
	public static byte[] readLogGzip() {
		byte[] result = null;
		if (android.os.Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			String path = Environment.getExternalStorageDirectory().getPath()
					+ File.separator + logDirPath + File.separator + "gtg.log";
			File f = new File(path);
			if (f.exists()) {
				try (InputStream in = new FileInputStream(f)) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					GZIPOutputStream zipOut = new GZIPOutputStream(bos);
					int bytesRead = 0;
					byte[] buffer = new byte[1024];
					while ((bytesRead = in.read(buffer)) != -1) {
						zipOut.write(buffer, 0, bytesRead);
					}
					// finish writes the gzip trailer into bos; taking the bytes before it would
					// give an incomplete stream.
					zipOut.finish();
					result = bos.toByteArray();
					zipOut.close();
				} catch (IOException e) {
					StringUtil.LOG.error(e, e);
				}
			}
		}
		return result;
	}

	/**
	 * Returns false when storage is unmounted or the file could not be deleted, which includes the
	 * file not existing.
	 */
	public static boolean deleteLog() {
		boolean result = false;
		if (android.os.Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			String path = Environment.getExternalStorageDirectory().getPath()
					+ File.separator + logDirPath + File.separator + "gtg.log";
			File f = new File(path);
			try {
				result = f.delete();
			} catch (SecurityException e) {
				StringUtil.LOG.error(e, e);
			}
		}
		return result;
	}

	/**
	 * 获取指定链接的参数，需要提供正确的参数名
	 * 
	 * @param link
	 *            指定的链接
	 * @return 获取到的参数值
	 */
	public static String getQueryParam(String link, String paramName) {
		Uri uri = Uri.parse(link);
		return getQueryParameter(uri, paramName);
	}

	/**
	 * 获取指定链接的参数，需要提供正确的参数名
	 * 
	 * @param uri
	 *            指定的链接
	 * @return 获取到的参数值
	 */
	public static String getQueryParameter(Uri uri, String paramName) {
		// A missing parameter and any exception from the lookup both come back as an empty string,
		// so callers never receive null.
		String result = null;
		try {
			result = uri.getQueryParameter(paramName);
		} catch (Exception e) {
			StringUtil.LOG.error(e, e);
		}
		return result == null ? "" : result;
	}

	/**
	 * 根据不同的日期返回对应的日期；
	 * 
	 * @param date
	 *            起始日期
	 * @param compareDate
	 *            当前日期
	 * @return 如果是同一天返回时间，否则返回日期
	 */
	public static String formatDateSmart(final Date date,
			final Date compareDate) {
		if (null == date || null == compareDate) {
			return "";
		}
		// Two dates count as the same day when TimeUtils.startOfDay gives them the same instant;
		// then only the time as HH:mm:ss is shown, otherwise the date as yyyy-MM-dd.
		boolean sameDay = false;
		if (date != null && compareDate != null) {
			final Date startOfDate = TimeUtils.startOfDay(date),
					startOfCompareDate = TimeUtils.startOfDay(compareDate);
			if (startOfDate.getTime() == startOfCompareDate.getTime()) {
				sameDay = true;
			}
		}
		if (sameDay) {
			if (date == null)
				return "";
			if (null == timeFormat) {
				timeFormat = new SimpleDateFormat("HH:mm:ss");
				timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
			}
			return timeFormat.format(date);
		} else {
			return formatDate(date);
		}
	}

	// 获取相对于当前日期相对日期的说明
	public static String getRelativeDay(final Date dayDate,
			final int relativeDayNumber) {
		final Calendar c = Calendar.getInstance();
		c.setTime(dayDate);
		return getRelativeDayName(c, relativeDayNumber);
	}

	public static String getRelativeDayName(final Calendar c,
			final int relativeDayNumber) {
		String relativeDayName = "";
		// The caller supplies the day offset; the calendar is read only for offsets outside -1 to
		// 2, giving the weekday name because Calendar.SUNDAY is 1, so a Monday with DAY_OF_WEEK 2
		// yields index 1.
		switch (relativeDayNumber) {
		case -1:
			relativeDayName = relativeDayNames[0];
			break;
		case 0:
			relativeDayName = relativeDayNames[1];
			break;
		case 1:
			relativeDayName = relativeDayNames[2];
			break;
		case 2:
			relativeDayName = relativeDayNames[3];
			break;

		default:
			relativeDayName = weekdayNames[c
					.get(Calendar.DAY_OF_WEEK) - 1];
			break;
		}
		return relativeDayName;
	}

	// 获取相对于当前日期相对日期的说明；其他日期返回格式为：M-d
	public static String getDayLabel(final Date dayDate,
			final int relativeDayNumber) {
		String label = "";
		final Calendar c = Calendar.getInstance();
		c.setTime(dayDate);
		switch (relativeDayNumber) {
		case -1:
			label = relativeDayNames[0];
			break;
		case 0:
			label = relativeDayNames[1];
			break;
		case 1:
			label = relativeDayNames[2];
			break;
		case 2:
			label = relativeDayNames[3];
			break;
		default:
			// Calendar months start at zero, so March 5 becomes '3-5', with no zero padding.
			int month = c.get(Calendar.MONTH) + 1;
			int day = c.get(Calendar.DAY_OF_MONTH);
			label = new StringBuilder().append(month).append("-").append(day)
					.toString();
			break;
		}
		return label;
	}

	/**
	 * One handler instance is shared by every client that createHttpClient builds.
	 */
	static HttpRequestRetryHandler retryHandler = new RequestRetryHandler();

	public static HttpClient createHttpClient(final Context context) {
		try {
			final HttpParams params = new BasicHttpParams();
			// Waits 10 seconds to connect and 20 seconds for data on an open socket.
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 20000);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			final SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// A thread-safe connection manager lets one client serve requests from several threads
			// at once.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			DefaultHttpClient client = new DefaultHttpClient(ccm, params);
			client.setHttpRequestRetryHandler(retryHandler);
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// Only when Wi-Fi is off does the preferred mobile APN's proxy column apply; a
			// non-blank value becomes the default proxy, always on port 80.
			if (!wifiManager.isWifiEnabled()) {
				// use the proxy of the preferred mobile APN
				Uri PREFERRED_APN_URI = Uri
						.parse("content://telephony/carriers/preferapn");
				Cursor c = context.getContentResolver().query(
						PREFERRED_APN_URI, null, null, null, null);
				if (c != null && c.moveToFirst()) {
					String proxyStr = c.getString(c
							.getColumnIndex("proxy"));
					if (proxyStr != null && proxyStr.trim().length() > 0) {
						HttpHost proxy = new HttpHost(proxyStr, 80);
						client.getParams().setParameter(
								ConnRoutePNames.DEFAULT_PROXY, proxy);
					}
				}
				if (c != null) {
					c.close();
				}
			}
			return client;
		} catch (Exception e) {
			StringUtil.LOG.error(e, e);
		}
		// Any failure while building, including the APN query, falls back to a default client
		// without the timeouts, retry handler or proxy set above.
		return new DefaultHttpClient();
	}

	public static void sendSms(final Activity activity, final String phone,
			final String content) {
		// ACTION_SENDTO with an smsto URI opens a messaging app with the number and body filled
		// in; the message is not sent here.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("smsto:" + phone));
		intent.putExtra("sms_body", content);
		activity.startActivity(intent);
	}

	/**
	 * Keeps the output as long as the input: 15 characters keep 8 leading and 1 trailing, 18 keep
	 * 10 and 2, with six asterisks between; any other length gives an empty string.
	 */
	public static String maskIdCard(final String idCard) {
		if (StringUtil.isBlank(idCard))
			return "";
		String maskIdCard = "";
		if (15 == idCard.length()) {
			maskIdCard = idCard.substring(0, 8) + "******"
					+ idCard.substring(idCard.length() - 1);
		} else if (18 == idCard.length()) {
			maskIdCard = idCard.substring(0, 10) + "******"
					+ idCard.substring(idCard.length() - 2);
		}
		return maskIdCard;
	}

	/**
	 * Produces every socket, layered over an existing one or new, from its own TLS SSLContext
	 * whose only trust manager is a PlatformTrustManager built from this factory.
	 */
	static final class PlatformTrustSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public PlatformTrustSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);
			TrustManager tm = new PlatformTrustManager(this);
			sslContext.init(null, new TrustManager[] { tm }, null);
		}

		@Override
		public final Socket createSocket(final Socket socket, final String host,
				final int port, final boolean autoClose) throws IOException,
				UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		@Override
		public final Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}

}
