/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Misc {
  public static final Logger _Logger = LoggerFactory.getLogger("com.norsato.tern");
  public static final boolean DebugEnabled = _Logger.isDebugEnabled();

  /** 数字与字母表 */
  public static final String TABLE_ALL = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
  /** 本机时区偏移（毫秒） */
  public static final int TIMEZONE_OFFSET = TimeZone.getDefault().getRawOffset();

  static final char[] HEX = "0123456789abcdef".toCharArray();

  public static String toString(Object obj) {
    return (null == obj) ? "" : obj.toString();
  }

  public static boolean isEmpty(String str) {
    return null == str || 0 == str.length();
  }

  public static String md5Hash(String text) {
    try {
      byte[] bs = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder(32);
      for (byte b : bs) {
        toHexFixed(b, sb);
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String encodeUrl(String url) {
    return encodeUrl(url, new StringBuilder()).toString();
  }

  /** UTF-8 percent-encoding, appended to sb */
  public static StringBuilder encodeUrl(String url, StringBuilder sb) {
    for (byte b : toString(url).getBytes(StandardCharsets.UTF_8)) {
      char ch = (char) (b & 0xFF);
      if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || "-_.~".indexOf(ch) >= 0) {
        sb.append(ch);
      } else {
        toHexFixed(b, sb.append('%'));
      }
    }
    return sb;
  }

  public static StringBuilder toHex(long value, StringBuilder sb) {
    return sb.append(Long.toHexString(value));
  }

  public static StringBuilder toHexFixed(byte value, StringBuilder sb) {
    return sb.append(HEX[(value >> 4) & 0x0F]).append(HEX[value & 0x0F]);
  }

  public static int charAsHex(char ch) {
    return Character.digit(ch, 16);
  }

  public static String getFilename(String path) {
    path = toString(path);
    return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
  }

  public static String formatGMT(Date date) {
    SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
    fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
    return fmt.format(date);
  }

  public static int toInt(String str, int def) {
    try {
      return Integer.parseInt(str.trim());
    } catch (RuntimeException e) {
      return def;
    }
  }

  /** yyyy-MM-dd，可带“ HH:mm:ss”；不能解析时为null */
  public static Date parseDate(String str) {
    if (isEmpty(str)) {
      return null;
    }
    try {
      return new SimpleDateFormat(str.indexOf(':') > 0 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(str.trim());
    } catch (ParseException e) {
      return null;
    }
  }

  public static String printStackTrace(Throwable e) {
    StringWriter sw = new StringWriter();
    e.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }
}
