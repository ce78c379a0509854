/*
 * Loosely converts arbitrary objects to long, int, String, boolean, Timestamp and BigDecimal,
 * treating null and blank text as a neutral value. It also wraps exceptions as unchecked ones,
 * sorts failures into fatal or error groups, and formats dates. Timestamp parsing picks a
 * SimpleDateFormat pattern from the characters in the text, and handles a trailing fraction itself
 * so that up to nine digits become nanoseconds.
 */
package kd.isc.iscb.util.dt;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class D {
	public static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Null and blank text give 0, dates give epoch milliseconds, and other text must be a plain
	 * long, so "true" throws here even though i accepts it.
	 */
	public static long l(Object value) {
		if (value == null)
			return 0L;
		if (value instanceof Long)
			return ((Long) value).longValue();
		if (value instanceof Number)
			return ((Number) value).longValue();
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? 1L : 0L;
		if (value instanceof Date)
			return ((Date) value).getTime();
		return l(value.toString().trim());
	}

	private static long l(String s) {
		if (s.length() == 0)
			return 0L;
		return Long.parseLong(s);
	}

	/**
	 * Non-integral numbers are truncated by intValue, so 2.9 gives 2.
	 */
	public static int i(Object value) {
		if (value == null)
			return 0;
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? 1 : 0;
		return i(value.toString().trim());
	}

	private static int i(String s) {
		if (s.length() == 0)
			return 0;
		if ("true".equalsIgnoreCase(s))
			return 1;
		if ("false".equalsIgnoreCase(s))
			return 0;
		return Integer.parseInt(s);
	}

	/**
	 * Blank or whitespace-only text gives null, never an empty string; BigDecimal uses plain
	 * notation, so 1E+3 becomes "1000".
	 */
	public static String s(Object o) {
		if (o == null)
			return null;
		if (o instanceof BigDecimal)
			return ((BigDecimal)o).toPlainString();
		String s = o.toString();
		if (s == null)
			return null;
		s = s.trim();
		return s.length() == 0 ? null : s;
	}

	public static String s(Object o, String defaultString) {
		String t = s(o);
		if (t != null)
			return t;
		return defaultString;
	}

	/**
	 * Recognised words are checked false-first, and anything unrecognised throws rather than
	 * defaulting; "undefined", "disable" and "enable" match only in that exact case.
	 */
	public static boolean x(Object o) {
		if (o == null)
			return false;
		if (o instanceof Boolean)
			return ((Boolean) o).booleanValue();
		if (o instanceof byte[])
			return bytesToBoolean((byte[]) o);
		if (o instanceof Number) {
			return ((Number) o).intValue() != 0;
		}
		String s = o.toString().trim();

		if (s.length() == 0)
			return false;

		if ("false".equalsIgnoreCase(s) || "0".equalsIgnoreCase(s) || "no".equalsIgnoreCase(s)
				|| "off".equalsIgnoreCase(s) || "n".equalsIgnoreCase(s) || "f".equalsIgnoreCase(s)
				|| "failed".equalsIgnoreCase(s) || "不同意".equals(s) || "拒绝".equals(s) || "驳回".equals(s)
				|| "否".equals(s) || "undefined".equals(s) || "disable".equals(s))
			return false;
		if ("true".equalsIgnoreCase(s) || "1".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s)
				|| "on".equalsIgnoreCase(s) || "y".equalsIgnoreCase(s) || "t".equalsIgnoreCase(s)
				|| "ok".equalsIgnoreCase(s) || "success".equalsIgnoreCase(s) || "同意".equals(s) || "通过".equals(s)
				|| "是".equals(s) || "enable".equals(s)) {
			return true;
		}
		throw new IscBizException("invalid boolean string '" + s + "'.");
	}

	private static boolean bytesToBoolean(byte[] bytes) {
		// Only a single-byte array converts, where any non-zero byte means true.
		if (bytes.length == 1) {
			return bytes[0] != 0;
		}
		throw new IllegalArgumentException("byte数组（" + Hex.encode(bytes) + "）的长度不是1，不能转换为boolean值。");
	}

	/**
	 * Base for spreadsheet serial dates in t; its string goes through the pattern path, which does
	 * not read ZERO itself.
	 */
	private static final Date ZERO = t("1899-12-30");

	public static Timestamp t(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Timestamp)
			return (Timestamp) value;
		if (value instanceof Date)
			return new Timestamp(((Date) value).getTime());
		if (value instanceof Long) {
			return new Timestamp(((Long) value).longValue());
		}
		if (value instanceof Double) {
			// days since 1899-12-30 (spreadsheet serial date)
			double millis = ((Double) value).doubleValue() * 86400000.0D;
			// For example, 1.5 adds 129600000 ms, a day and a half after the base in local time.
			return new Timestamp(ZERO.getTime() + (long) millis);
		}
		String raw = value.toString();
		if (raw == null)
			return null;
		String s = raw.trim();
		if (s.length() == 0) {
			return null;
		}
		// Text of digits only is taken as epoch milliseconds; a leading minus sign fails this test
		// and goes to pattern parsing.
		if (isLong(s)) {
			return new Timestamp(Long.parseLong(s));
		}

		// 46 is '.'; the last dot separates an optional fraction of a second.
		int i = s.lastIndexOf(46);
		if (i < 0) {
			String format = getDateFormat(s);
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			try {
				return new Timestamp(sdf.parse(s).getTime());
			} catch (ParseException e) {
				throw e(e);
			}
		}
		String withoutFraction = s.substring(0, i);
		String fraction = s.substring(i + 1);
		int len = fraction.length();

		if (len > 9) {
			throw new IscBizException("日期/时间小数位数超过9位，不支持输入的参数值：" + s);
		}
		// The fraction is right-padded to nine digits, so ".5" becomes 500000000 nanoseconds.
		fraction = fraction + "000000000".substring(0, 9 - len);
		String format = getDateFormat(withoutFraction);
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		try {
			// The pattern comes from the text before the dot, and parse stops where that pattern
			// ends, so the trailing fraction is ignored here and applied by setNanos.
			Timestamp t = new Timestamp(sdf.parse(s).getTime());
			t.setNanos(Integer.parseInt(fraction));
			return t;
		} catch (ParseException e) {
			throw e(e);
		}
	}

	private static int colonCount(String s) {
		// 58 is ':'; the count decides whether seconds are present.
		int i = s.indexOf(58);
		int count = 0;
		while (i >= 0) {
			count++;
			i = s.indexOf(58, i + 1);
		}
		return count;
	}

	public static String getDateFormat(String s) {
		String format = null;

		// Character codes: 84 'T', 46 '.', 32 space, 45 '-', 47 '/'; the 'T' test comes first,
		// then the space test. For example, "10:30" has only a colon, and one colon, so it gets
		// "HH:mm".
		if (s.indexOf(84) > 0) {
			if (s.indexOf(46) > 0) {
				format = "yyyy-MM-dd'T'HH:mm:ss.SSS";
			} else if (colonCount(s) == 2)
				format = "yyyy-MM-dd'T'HH:mm:ss";
			else {
				format = "yyyy-MM-dd'T'HH:mm";
			}
		} else if (s.indexOf(32) > 0) {
			if (s.indexOf(45) > 0) {
				if (s.indexOf(46) > 0) {
					format = "yyyy-MM-dd HH:mm:ss.SSS";
				} else if (colonCount(s) == 2)
					format = "yyyy-MM-dd HH:mm:ss";
				else {
					format = "yyyy-MM-dd HH:mm";
				}
			} else if (s.indexOf(47) > 0) {
				if (s.indexOf(46) > 0) {
					format = "yyyy/MM/dd HH:mm:ss.SSS";
				} else if (colonCount(s) == 2)
					format = "yyyy/MM/dd HH:mm:ss";
				else {
					format = "yyyy/MM/dd HH:mm";
				}
			}
		} else if (s.indexOf(47) > 0)
			format = "yyyy/MM/dd";
		else if (s.indexOf(45) > 0)
			format = "yyyy-MM-dd";
		else if (s.indexOf(58) > 0) {
			if (s.indexOf(46) > 0) {
				format = "HH:mm:ss.SSS";
			} else if (colonCount(s) == 2)
				format = "HH:mm:ss";
			else {
				format = "HH:mm";
			}
		}
		if (format != null) {
			return format;
		}
		// Text with a space but neither '-' nor '/', or with none of the separators, ends here.
		throw new IscBizException("illegal datetime format, s='" + s + "'.");
	}

	/**
	 * The empty string counts as true here, so callers check emptiness first.
	 */
	public static boolean isLong(String d) {
		int j = d.length();
		for (int i = 0; i < j; i++) {
			char c = d.charAt(i);
			if ((c < '0') || (c > '9')) {
				return false;
			}
		}
		return true;
	}

	public static BigDecimal n(Object value) {
		if (value == null)
			return BigDecimal.ZERO;
		if (value instanceof BigDecimal)
			return (BigDecimal) value;
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = value.toString().trim();
		if (s.length() == 0)
			return BigDecimal.ZERO;
		// 44 is ','; thousands separators are dropped, so "1,234.5" gives 1234.5, and a lone "-"
		// then means zero.
		if (s.indexOf(44) >= 0) {
			s = s.replaceAll(",", "");
		}
		if (s.equals("-")) {
			return BigDecimal.ZERO;
		}
		return new BigDecimal(s);
	}

	/**
	 * Errors are thrown, not returned; checked exceptions are wrapped with their message and
	 * cause.
	 */
	public static RuntimeException e(Throwable e) {
		if (e instanceof RuntimeException)
			return (RuntimeException) e;
		if (e instanceof Error) {
			throw ((Error) e);
		}
		return new IscBizException(e.getMessage(), e);
	}

	/**
	 * Unlike e, checked exceptions are returned unwrapped; only a Throwable that is neither
	 * Exception nor Error reaches e and gets wrapped.
	 */
	public static Exception e2(Throwable e) {
		if (e instanceof Exception)
			return (Exception) e;
		if (e instanceof Error) {
			throw ((Error) e);
		}
		return e(e);
	}
	
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw CommonError.THREAD_INTERRUPTED.wrap(e);
		}
	}

	public static String format(Date d, String format) {
		if (d == null)
			return "";
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.CHINA);
		return df.format(d);
	}

	/**
	 * Besides any Error, a message anywhere in the cause chain that mentions a timeout, heap
	 * exhaustion or stack overflow counts as fatal.
	 */
	public static boolean isFatal(Throwable error) {
		if (error == null)
			return false;
		if (error instanceof Error)
			return true;
		String text = StringUtil.getCascadeMessage(error);

		return 
				(text.contains("Timeout")) ||
				(text.contains("timeout")) || 
				(text.contains("TIMEOUT")) || 
				(text.contains("超时")) ||
				(text.contains("Java heap space"))
				|| (text.contains("java.lang.StackOverflowError"));
	}

	public static boolean isError(Throwable error) {
		if (error == null)
			return false;
		if (error instanceof Error)
			return true;
		String text = StringUtil.getCascadeMessage(error);

		return 
				(text.contains("Java heap space"))
				|| (text.contains("java.lang.StackOverflowError"));
	}

	/**
	 * Lists of zero or one element are immutable; longer lists are fixed-size views backed by the
	 * given array.
	 */
	public static <O> List<O> asList(O... v) {
		if (v == null) {
			throw new NullPointerException("不允许使用NULL调用本方法。");
		}
		switch (v.length) {
		case 0:
			return Collections.emptyList();
		case 1:
			return Collections.singletonList(v[0]);
		}
		return Arrays.asList(v);
	}
}
