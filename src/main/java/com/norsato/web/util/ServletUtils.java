/*
 * Static helpers for servlet pages. They build relative links and redirects, and escape or strip
 * HTML, JavaScript and XML text. They set HTTP caching headers and answer conditional requests
 * with 304, stream a stored Entity as a download, check form input such as phone numbers, e-mail
 * addresses, dates and ID numbers, and format text for display. No mutable static state is kept;
 * getFixPath caches its computed prefix in a request attribute so later calls in the same request
 * reuse it. The cacheControl overloads all end in the four-argument version, and outputEntity
 * applies a similar ETag-then-date check against the entity's own token.
 */
package com.norsato.web.util;

import com.norsato.tern.NameItem;
import com.norsato.tern.UniteId;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class ServletUtils {
	/**
	 * Request attribute that, when set, replaces the request URI as the path getFixPath measures.
	 */
	public static final String ORIGINAL_URI = "_URI";
	/**
	 * Millisecond units; a day is 86,400,000 ms, which still fits in an int.
	 */
	final static int HOUR_OF_MILLIS = 1000 * 3600;
	final static int DAY_OF_MILLIS = HOUR_OF_MILLIS * 24;
	final static int MINUTE_OF_MILLIS = 60 * 1000;
	final static int SECOND_OF_MILLIS = 1000;
	final static Logger _Logger = LoggerFactory
			.getLogger(ServletUtils.class);
	/**
	 * Read once when the class loads, so a log level changed later does not turn trace output here
	 * on or off.
	 */
	final static boolean _TraceEnabled = _Logger.isTraceEnabled();

	/**
	 * Returns a "../" prefix that climbs from the referring page's depth back to the current URI's
	 * depth, then joins it to uri; the prefix is computed once per request and stored in
	 * "_fixPath", so the uri argument never affects it.
	 */
	public static String getFixPath(String uri, HttpServletRequest request) {
		String fixPath = (String) request.getAttribute("_fixPath");
		if (fixPath == null) {
			String url = (String) request.getAttribute(ORIGINAL_URI);
			if (url == null)
				url = request.getRequestURI();
			String ref = request.getHeader("Referer");
			if (ref == null)
				ref = "";
			else {
				// Drop the scheme so the two slashes of "://" are not counted as path depth.
				int idx = ref.indexOf("://");
				if (idx >= 0)
					ref = ref.substring(idx + 3);
				// Drop the query string so slashes inside parameters are not counted.
				idx = ref.indexOf("?");
				if (idx >= 0)
					ref = ref.substring(0, idx);
			}
			fixPath = "";
			int depth = 0;
			// Counts every slash in the path; the break at index 0 ends the scan once the leading
			// slash is reached.
			for (int idx = url.lastIndexOf('/'); idx >= 0; idx = url.lastIndexOf(
					'/', idx - 1)) {
				depth++;
				if (idx == 0)
					break;
			}
			// Example: url "/a/b/page" has 3 slashes and referer "host/a/b/c/d/x" has 5, so depth
			// becomes -2 and the prefix is "../../".
			for (int idx = ref.lastIndexOf('/'); idx >= 0; idx = ref.lastIndexOf(
					'/', idx - 1)) {
				depth--;
				if (idx == 0)
					break;
			}
			// Only a negative depth yields a prefix; a referer at the same or a shallower depth
			// gives "".
			while (depth < 0) {
				fixPath += "../";
				depth++;
			}
			request.setAttribute("_fixPath", fixPath);
		}
		if (uri == null || uri.length() == 0)
			return fixPath;
		// Absolute paths are returned unchanged, without the prefix.
		if ('/' == uri.charAt(0))
			return uri;
		return fixPath + uri;
	}

	/**
	 * Writes the Location header and 302 status directly, so url goes out exactly as given and a
	 * relative path stays relative.
	 */
	public static void sendRedirect(String url, HttpServletRequest request,
			HttpServletResponse response) {
		response.addHeader("Location", url);
		response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
	}

	public static String encodeHTML(String str) {
		if (str != null && str.length() != 0) {
			// Order matters: angle brackets are escaped before "\n" becomes "<br/>", so the
			// inserted tag is not escaped itself.
			str = str.replaceAll("\r", "");
			str = str.replaceAll("<", "&lt;");
			str = str.replaceAll(">", "&gt;");
			str = str.replaceAll("\n", "<br/>");
			str = str.replaceAll(" ", "&nbsp;");
			str = str.replaceAll("'", "&apos;");
			str = str.replaceAll("\"", "&quot;");
		}
		return str;
	}

	/**
	 * Reverses only the line-break, angle-bracket and space substitutions; null and empty input
	 * come back unchanged.
	 */
	public static String decodeHTML(String str) {
		if (str != null && str.length() != 0) {
			str = str.replaceAll("<br>", "\n");
			str = str.replaceAll("&lt;", "<");
			str = str.replaceAll("&gt;", ">");
			str = str.replaceAll("&nbsp;", " ");
		}
		return str;
	}

	/**
	 * Swaps each ASCII double quote for the typographic right double quotation mark; null input
	 * throws because length() is called first.
	 */
	public static String specialStr(String str) {
		if (str.length() == 0) {
			return str;
		}
		str = str.replaceAll("\"", "”");
		return str;
	}

	/**
	 * Returns the last run of digits in name; e.g. "ab12cd345" ends with begin=6, end=9 and gives
	 * "345", while "12ab" gives "12".
	 */
	public static String getNumber(String name) {
		int begin = 0;
		int end = 1;
		boolean hasNumber = false;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c >= '0' && c <= '9') {
				if (i > 0) {
					char preStr = name.charAt(i - 1);
					if (preStr >= '0' && preStr <= '9') {
						end = i + 1;
					} else {
						begin = i;
						end = i + 1;
					}
				} else {
					begin = i;
				}

				if (!hasNumber) {
					hasNumber = true;
				}
			}
		}
		// The substring is taken before the digit check, so an empty name throws here; a name with
		// no digits returns "".
		String retStr = name.substring(begin, end);
		if (hasNumber) {
			return retStr;
		}
		return "";
	}

	/**
	 * Escapes double quotes, backslashes, CR and LF so the text can sit inside a double-quoted
	 * JavaScript string; null or empty input returns "" rather than null.
	 */
	public static String escapeJScript(String text) {
		if (text != null && text.length() != 0) {
			final int len = text.length();
			// Extra capacity is 16 for short text, else one eighth of the length: 10 chars gives
			// 26, 40 chars gives 45.
			StringBuilder sb = new StringBuilder(text.length()
					+ (len < 16 ? 16 : (len >> 3)));
			for (int i = 0; i < len; i++) {
				char ch = text.charAt(i);
				if ('"' == ch)
					sb.append("\\\"");
				else if ('\n' == ch)
					sb.append("\\n");
				else if ('\r' == ch)
					sb.append("\\r");
				else if ('\\' == ch)
					sb.append("\\\\");
				else
					sb.append(ch);
			}
			return sb.toString();
		}
		return "";
	}

	/**
	 * Decodes the bytes as UTF-8; null gives "".
	 */
	public static String toString(byte[] bytes) {
		if (bytes != null)
			try {
				return new String(bytes, "utf-8");
			} catch (UnsupportedEncodingException e) {
				_Logger.error("toString <utf-8> failed!", e);
			}
		return "";
	}

	/**
	 * Null gives ""; any other value is converted to text and trimmed.
	 */
	public static String toString(Object obj) {
		if (obj == null)
			return "";
		return obj.toString().trim();
	}

	/**
	 * 判断是否为空
	 */
	public static boolean isNull(String str) {
		// True only for null or the empty string; whitespace-only text counts as not empty.
		if ("".equals(str) || str == null)
			return true;
		return false;
	}

	/**
	 * 
	 * @param str
	 *            传入的字符串
	 * @param keyword
	 *            要修改的关键字
	 * @return 返回修改后的字符串
	 */
	public static String backGround(String str, String keyword) {
		// Wraps only the first, case-sensitive occurrence of keyword in a highlighted bold tag;
		// e.g. "abcab" with "ab" becomes the tag around "ab" followed by "cab".
		int r = str.indexOf(keyword);
		if (-1 == r) {
			return str;
		}
		String str_a = str.substring(0, r);
		String str_b = str.substring(r + keyword.length(), str.length());
		str_a += "<B style='color:black;background-color:#ffff66'>" + keyword
				+ "</B>";
		str = str_a + str_b;
		return str;
	}

	/**
	 * 生成选择列表
	 * 
	 * @param items
	 *            选择内容，每一个内容为前台显示，后台值
	 * @param def
	 *            默认选中
	 * @return 选择列表的HTML文本
	 */
	public static String select(Iterable<NameItem> items, String def) {
		// Builds option tags only, without the enclosing select; the match against def ignores
		// case, and a null def selects nothing.
		StringBuilder sb = new StringBuilder();
		for (NameItem item : items) {
			sb.append("<option value='");
			sb.append(item.getValue());
			if (def != null && item.getValue().compareToIgnoreCase(def) == 0)
				sb.append("' selected>");
			else
				sb.append("'>");
			sb.append(item.getName());
			sb.append("</option>");
		}
		return sb.toString();
	}

	/**
	 * <p>
	 * 格式化字符串到HTML文本，如果只有一行，直接输出；如果有多行，使用BR换行，转码输出。
	 * 
	 * @param ss
	 *            文本数组
	 * @return HTML输出
	 */
	public static String formatStrings(String[] ss) {
		// A single element is returned as given without HTML encoding; with two or more, each is
		// encoded and followed by "<br>", including the last.
		if ((ss == null) || (ss.length == 0))
			return "";
		if (1 == ss.length)
			return ss[0];
		StringBuilder sb = new StringBuilder();
		for (String s : ss) {
			sb.append(encodeHTML(s));
			sb.append("<br>");
		}
		return sb.toString();
	}

	/**
	 * Same as the four-argument form with no options: public caching and full conditional checks.
	 */
	public static boolean cacheControl(HttpServletRequest request,
			HttpServletResponse response, final int age) {
		return cacheControl(request, response, age, 0);
	}

	public static boolean cacheControl(HttpServletRequest request,
			HttpServletResponse response, final int age, boolean isPrivate) {
		return cacheControl(request, response, age, isPrivate ? CC_OPTION_PRIVATE : CC_OPTION_NONE);
	}

	/**
	 * Option values are bit flags and may be combined with OR, e.g. CC_OPTION_PRIVATE |
	 * CC_OPTION_NOCHECK.
	 */
	public final static int CC_OPTION_NONE = 0;
	public final static int CC_OPTION_PRIVATE = 1;
	public final static int CC_OPTION_NOCHECK = 0x10;
	public final static int CC_OPTION_ONLYCHECK = 0x20;
	// 是否QueryString过滤
	public final static int CC_OPTION_ON_QUERYSTRING = 2;

	/**
	 * Ages are in seconds and are passed as the age argument of cacheControl.
	 */
	public final static int CC_AGE_STATIC = 10 * 60;
	public final static int CC_AGE_HISTORY = 5 * 60;
	public final static int CC_AGE_SEARCH = 2 * 60;
	public final static int CC_AGE_BUSY = 7;
	public final static int CC_AGE_NOCACHE = -1;

	/**
	 * 处理 <b>HTTP</b> 缓存请求。
	 * <p>
	 * CacheControl的核心是返回状态为200（成功）或304（命中）。
	 * 
	 * @param request
	 *            请求
	 * @param response
	 *            输出
	 * @param age
	 *            缓存时间
	 * @param options
	 *            缓存方式
	 * @return true 成功；false 为命中。
	 */
	public static boolean cacheControl(HttpServletRequest request,
			HttpServletResponse response, final int age, final int options) {
		// A zero or negative age sends no-cache headers and reports success without checking
		// conditional headers.
		if (age <= 0) {
			response.setHeader("Expires", "-1");
			response.setHeader("Cache-Control", "private");
			response.setHeader("Pragma", "no-cache");
			return true;
		}

		// The ETag and Last-Modified values stay fixed within one age-sized slice of the current
		// hour. For age 600 at 25 minutes past the hour, mt=1500 and mod=2. The ETag is the hour
		// count, "t", age, "m2" as written by Misc.toHex, and Last-Modified is the hour start plus
		// mod seconds.
		long tt = System.currentTimeMillis();
		int mt = (int) ((tt % HOUR_OF_MILLIS) / SECOND_OF_MILLIS);
		tt /= HOUR_OF_MILLIS;
		int mod = mt / age;
		String q = Misc.toString(request.getQueryString());
		StringBuilder sb = new StringBuilder(16);
		Misc.toHex(tt, sb).append('t');
		Misc.toHex(age, sb).append('m').append(mod);
		String etag = sb.toString();
		tt = tt * HOUR_OF_MILLIS + mod * SECOND_OF_MILLIS;

		String lastupdate = null;
		// With CC_OPTION_NOCHECK set, both conditional headers are ignored and fresh caching
		// headers are always written.
		if (CC_OPTION_NOCHECK != (CC_OPTION_NOCHECK & options)) {
			String token = Misc.toString(request.getHeader("If-None-Match"));
			// If-None-Match takes priority; when it is present but differs from the ETag,
			// If-Modified-Since is not consulted.
			if (Misc.isEmpty(token)) {
				String since = Misc.toString(request
						.getHeader("If-Modified-Since"));
				if (!Misc.isEmpty(since)) {
					lastupdate = Misc.formatGMT(new Date(tt));
					if (since.equals(lastupdate)) {
						response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
						if (_TraceEnabled)
							_Logger.trace("HIT(1.0) " + request.getRequestURI()
									+ '?' + q);
						return false;
					}
				}
			} else if (etag.equals(token)) {
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				if (_TraceEnabled)
					_Logger.trace("HIT(1.1) " + request.getRequestURI() + '?'
							+ q);
				return false;
			}
			// With CC_OPTION_ONLYCHECK, a miss returns true without writing any caching headers.
			if (CC_OPTION_ONLYCHECK == (CC_OPTION_ONLYCHECK & options))
				return true;
		}

		// With CC_OPTION_ON_QUERYSTRING and an empty query string, no caching headers are written.
		if (CC_OPTION_ON_QUERYSTRING == (CC_OPTION_ON_QUERYSTRING & options)
				&& q.length() == 0) {
			return true;
		}

		// Reuses the date already formatted for the If-Modified-Since comparison when that branch
		// ran.
		if (lastupdate == null)
			lastupdate = Misc.formatGMT(new Date(tt));
		response.setHeader("Last-Modified", lastupdate);
		response.setHeader("ETag", etag);
		// Expires is counted from a fresh clock reading, not from the slice start, so it is always
		// age seconds ahead.
		tt = System.currentTimeMillis();
		response.setHeader("Expires",
				Misc.formatGMT(new Date(tt + age * SECOND_OF_MILLIS)));
		response.setHeader("Cache-Control",
				"max-age=" + age
						+ (CC_OPTION_PRIVATE == (CC_OPTION_PRIVATE & options) ? ", private"
								: ", public"));
		return true;
	}

	/**
	 * Cuts to length characters and appends "..."; a string exactly length long is cut too, e.g.
	 * "abc" with 3 gives "abc...".
	 */
	public static String substr(String str, int length) {
		if (str == null || str.length() == 0 || str.length() < length)
			return str;
		str = str.substring(0, length) + "...";
		return str;
	}

	public static String _substr(String str, int length) {
		if (str == null || str.length() == 0 || str.length() < length)
			return str;
		return str;
	}

	/**
	 * 输出对象到客户端。如果对象不存在，输出404；如果缓存有效，输出304；否则输出实体内容。
	 * 
	 * @param entity
	 *            对象实例
	 * @param request
	 *            请求
	 * @param response
	 *            客户端输出
	 * @param age
	 *            缓存时间（秒）
	 * @return true 成功或缓存命中；false 实体不存在。
	 * @throws IOException
	 */
	public static boolean outputEntity(final Entity entity,
			HttpServletRequest request, HttpServletResponse response, int age)
			throws IOException {
		// A null entity sends 404 and returns false; every other path returns true, whether it
		// sends 304 or the content.
		if (entity == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return false;
		}

		// Discards any body already buffered so only the entity is written, while headers already
		// set are kept.
		response.resetBuffer();
		String token = new StringBuilder().append('"').append(entity.getToken())
				.append('"').toString();
		String previousToken = request.getHeader("If-None-Match");
		response.setHeader("ETag", token);
		// The ETag is the entity token in double quotes and must match If-None-Match exactly,
		// quotes included; a list of tags or a weak tag does not match.
		if (token.equals(previousToken)) {
			response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
			return true;
		}

		if (age > 0) {
			long time = System.currentTimeMillis();
			Date lu = entity.getLastupdate();
			if (lu != null) {
				String lm = Misc.formatGMT(lu);
				String ims = request.getHeader("If-Modified-Since");
				// Exact text match against the GMT-formatted last update; this check runs only
				// when age is positive and the entity has a date.
				if (lm.equals(ims)) {
					response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
					return true;
				}
				response.setHeader("Last-Modified", lm);
			}
			response.setHeader("Expires",
					Misc.formatGMT(new Date(time + age * SECOND_OF_MILLIS)));
			response.setHeader("Cache-Control", new StringBuilder("max-age=")
					.append(age).append(", public").toString());
		} else {
			response.setHeader("Expires", "-1");
			response.setHeader("Cache-Control", "private");
		}

		String mt = entity.getType();
		if (mt == null || mt.length() == 0)
			mt = "application/octet-stream";
		response.setContentType(mt);
		// The length is cast to int, so the declared Content-Length is only right for entities
		// under 2 GB.
		response.setContentLength((int) entity.length());
		// The file name is encoded as GBK bytes and re-read as ISO-8859-1, so each GBK byte
		// becomes one character that the container writes back out as that same byte.
		response.addHeader(
				"Content-Disposition",
				new StringBuilder().append("attachment; filename=")
						.append(new String(
								Misc.getFilename(entity.getName()).getBytes("GBK"),
								"ISO-8859-1")).toString());

		response.setStatus(HttpServletResponse.SC_OK);
		// Zero-length entities send headers only and skip download.
		if (0L == entity.length())
			return true;
		entity.download(response.getOutputStream());

		return true;
	}

	public static String getHostUrl(HttpServletRequest request) {
		String url = request.getRequestURL().toString();
		int idx = url.indexOf('/', 8);
		if (-1 == idx)
			url = "http://www.site.example/";
		else
			url = url.substring(0, idx + 1);
		return url;
	}

	/**
	 * 判断是否为手机号码
	 * 
	 * @param phone
	 *            需要判断的电话号码；
	 * @return true 为手机号码，否则不是。
	 */
	public static boolean isMobilePhone(String phone) {
		// Requires exactly 11 characters, starting with 13, 15 or 18 followed only by digits.
		if (phone == null || 11 != phone.length())
			return false;
		// 匹配常见的开头
		return phone.matches("^13\\d+$|^15\\d+$|^18\\d+$");
	}

	/**
	 * 验证eMail
	 */
	public static boolean verifyEmailAddress(String str) {
		// Null input throws; fewer than 5 characters fails early, otherwise the whole string must
		// match the pattern.
		if (str.length() < 5) {
			return false;
		}
		return str.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
	}

	/**
	 * 验证英文名
	 */
	public static boolean verifyLoginName(String name) {
		// Returns true for null or empty names and for names containing any listed ASCII or
		// full-width punctuation; a name with none of them returns false.
		if (name == null || name.length() == 0)
			return true;
		return Pattern.compile("[\\\\@\\#\\!！\\$\\#\\%\\^\\&\\*\\/\\|\\,\\;\\:\\?\\\"\\'，。：；￥]").matcher(name).find();
	}

	/**
	 * Both patterns match yyyyMMdd with years 1900 to 2099; only the leap-year one allows February
	 * 29.
	 */
	private static final Pattern LEAP_YEAR_PATTERN = Pattern
			.compile("(19|20)[0-9]{2}((01|03|05|07|08|10|12)(0[1-9]|[1-2][0-9]|3[0-1])|(04|06|09|11)(0[1-9]|[1-2][0-9]|30)|02(0[1-9]|[1-2][0-9]))");
	private static final Pattern COMMON_YEAR_PATTERN = Pattern
			.compile("(19|20)[0-9]{2}((01|03|05|07|08|10|12)(0[1-9]|[1-2][0-9]|3[0-1])|(04|06|09|11)(0[1-9]|[1-2][0-9]|30)|02(0[1-9]|1[0-9]|2[0-8]))");

	/**
	 * Two-digit prefixes accepted as the first field of an ID number.
	 */
	private static final int[] PROVINCE_CODE = { 11, 12, 13, 14, 15, 21, 22,
			23, 31, 32, 33, 34, 35, 36, 37, 41, 42, 43, 44, 45, 46, 50, 51, 52,
			53, 54, 61, 62, 63, 64, 65, 71, 81, 82, 91 };
	/**
	 * Weights for the first 17 digits; the weighted sum modulo 11 indexes IDCARD_CHECK_CODE to
	 * give the expected 18th character.
	 */
	private static final int[] IDCARD_WEIGHTING_FACTOR = { 7, 9, 10, 5, 8, 4,
			2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final char[] IDCARD_CHECK_CODE = { '1', '0', 'X', '9', '8',
			'7', '6', '5', '4', '3', '2' };

	/**
	 * 验证身份证号码是否有效
	 * 
	 * @param idCard
	 *            身份证号码
	 * @return true 如果有效；否则无效。
	 */
	public static boolean verfiyIdCard(final String idCard) {
		// Accepts 15 digits, or 17 digits followed by a digit or uppercase X; a lowercase x fails
		// here.
		if (Misc.isEmpty(idCard) || !idCard.matches("\\d{15}|\\d{17}[\\dX]"))
			return false;
		int pc = Integer.parseInt(idCard.substring(0, 2));
		int i;
		// Linear search; running off the end means the prefix is not listed.
		for (i = 0; (i < PROVINCE_CODE.length) && (PROVINCE_CODE[i] != pc); i++)
			;
		if (i == PROVINCE_CODE.length)
			return false;
		// The 15-digit form carries a two-digit year, so "19" is prefixed and only the date is
		// checked; no check character is verified.
		if (15 == idCard.length()) {
			return valifyDate(new StringBuilder("19").append(
					idCard.substring(6, 12)).toString());
		}
		if ((18 == idCard.length())
				&& valifyDate(idCard.substring(6, 6 + 8))) {
			char[] arr = idCard.toCharArray();
			int sum = 0;
			// The 18-digit form also has its check character verified after the eight-digit date
			// at positions 6 to 13.
			for (int j = 0; j < 17; j++) {
				sum += (arr[j] - '0') * IDCARD_WEIGHTING_FACTOR[j];
			}
			if (IDCARD_CHECK_CODE[sum % 11] == arr[17]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks the leap or common pattern by the Gregorian rule; "20000229" passes because 2000 is
	 * divisible by 400, while "19000229" fails. The first four characters must be digits or
	 * parseInt throws.
	 */
	public static boolean valifyDate(String date) {
		int year = Integer.parseInt(date.substring(0, 4));
		boolean isLeepYear = ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0);
		return isLeepYear ? LEAP_YEAR_PATTERN.matcher(date).matches()
				: COMMON_YEAR_PATTERN.matcher(date).matches();
	}

	/**
	 * Converts HTML to plain text in one pass. It drops tags, skips script bodies, turns br and p
	 * into newlines and decodes six named entities. It also drops line breaks and the whitespace
	 * directly after a tag.
	 */
	public static String HtmlToText(final String html) {
		final StringBuilder result = new StringBuilder();
		int pTagBegin = -1;
		int pTagEnd = -1;
		int pEscape = -1;
		boolean isScript = false;
		int quote = 0;
		for (int i = 0; i < html.length(); i++) {
			char ch = html.charAt(i);
			// While an entity is pending, characters are collected until ';'; recognised names are
			// decoded, and unknown names are dropped without output.
			if (-1 != pEscape) {
				if (';' == ch) {
					int escapeLen = i - pEscape - 1;
					if ((2 == escapeLen)
							&& "lt".equals(html.substring(pEscape + 1, i).toLowerCase()))
						result.append('<');
					else if ((2 == escapeLen)
							&& "gt".equals(html.substring(pEscape + 1, i).toLowerCase()))
						result.append('>');
					else if ((4 == escapeLen)
							&& "apos".equals(html.substring(pEscape + 1, i).toLowerCase()))
						result.append('\'');
					else if ((4 == escapeLen)
							&& "quot".equals(html.substring(pEscape + 1, i).toLowerCase()))
						result.append('\"');
					else if ((3 == escapeLen)
							&& "amp".equals(html.substring(pEscape + 1, i).toLowerCase()))
						result.append('&');
					else if ((4 == escapeLen)
							&& "nbsp".equals(html.substring(pEscape + 1, i).toLowerCase()))
						result.append(' ');
					pEscape = -1;
				} else if ((i > pEscape + 7) || (i + 1 == html.length())) {
					// <8为escape字符串的最大长度, 如果大于这个长度，认为不为escape值&lq;
					result.append('&');
					// No ';' within 8 characters or at the end of input: emit a literal '&' and
					// rewind so the loop resumes just after it and re-reads the following text
					// normally.
					i = pEscape;
					pEscape = -1;
				}
				continue;
			}
			// A '<' starts a new tag even inside an unfinished one, and resets the
			// whitespace-after-tag marker.
			if ('<' == ch) {
				pTagBegin = i;
				pTagEnd = -1;
				continue;
			}
			if (-1 != pTagBegin) {
				// Quote tracking inside a tag keeps a '>' within a quoted attribute value from
				// closing the tag.
				if (('"' == ch) || ('\'' == ch)) {
					if (quote == 0) {
						quote = ch;
						continue;
					} else if (quote == ch) {
						quote = 0;
						continue;
					}
				}
				if (('>' == ch) && (quote == 0)) {
					pTagEnd = i;
					// Names are compared against the whole tag text, case-insensitively, so
					// "<br/>" or "<p class=x>" do not match and produce no newline.
					if ("script".equals(html.substring(pTagBegin + 1, pTagEnd).toLowerCase()))
						isScript = true;
					else if ("/script".equals(html.substring(pTagBegin + 1, pTagEnd)
							.toLowerCase()))
						isScript = false;
					else if ("br".equals(html.substring(pTagBegin + 1, pTagEnd)
							.toLowerCase())) {
						// br标记，转为换行；但如果换行过多，抑制输出。
						if ((result.length() < 2)
								|| ('\n' != result.charAt(result.length() - 1))
								|| ('\n' != result.charAt(result.length() - 2)))
							result.append('\n');
					} else if ("p".equals(html.substring(pTagBegin + 1, pTagEnd)
							.toLowerCase())) {
						result.append('\n');
					}
					// pTagEnd keeps the '>' position so the whitespace rule below can tell text
					// that directly follows a tag.
					pTagBegin = -1;
				}
				continue;
			}

			// Text inside a script element is skipped.
			if (isScript || quote != 0)
				continue;

			// CR and LF are never copied; directly after a tag they extend the skipped run, so
			// "<p>\n  text" yields "\ntext".
			if (('\r' == ch) || ('\n' == ch))
				if (pTagEnd + 1 == i)
					// 标记之后会为前的空白字符合并为一个&lq; 因此，仅仅最后一个空白字符加入结果&lq;
					pTagEnd = i;
				else
					;
			else if ((' ' == ch) && (pTagEnd + 1 == i)) {
				// 标记之后会为前的空白字符合并为一个&lq; 因此，仅仅最后一个空白字符加入结果&lq;
				pTagEnd = i;
			} else if ('&' == ch) {
				// Marks the start of a possible entity; the '&' itself is not copied yet.
				pEscape = i;
			} else {
				result.append(ch);
			}
		}
		return result.toString();
	}

	/**
	 * 基本功能：去除掉html中所有的标签，保留文字
	 * */
	public static String delHTMLTag(String htmlStr) {
		// Removes script and style blocks with their content first, so their text is not left
		// behind once the tags go, then strips every remaining tag and trims. Entities are left as
		// they are.
		String regEx_script = "<script[^>]*?>[\\s\\S]*?<\\/script>"; // 定义script的正则表达式
		String regEx_style = "<style[^>]*?>[\\s\\S]*?<\\/style>"; // 定义style的正则表达式
		String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式,去除所有标签

		Pattern p_script = Pattern.compile(regEx_script,
				Pattern.CASE_INSENSITIVE);
		Matcher m_script = p_script.matcher(htmlStr);
		htmlStr = m_script.replaceAll(""); // 过滤script标签

		Pattern p_style = Pattern.compile(regEx_style,
				Pattern.CASE_INSENSITIVE);
		Matcher m_style = p_style.matcher(htmlStr);
		htmlStr = m_style.replaceAll(""); // 过滤style标签

		Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
		Matcher m_html = p_html.matcher(htmlStr);
		htmlStr = m_html.replaceAll(""); // 过滤html标签

		return htmlStr.trim(); // 返回文本字符串
	}

	/**
	 * Guesses the charset of a percent-encoded query: any "%u" escape or a complete valid UTF-8
	 * multi-byte run gives UTF-8, while an invalid or unfinished run gives GBK. Queries shorter
	 * than 3 characters, or with only ASCII escapes, give UTF-8.
	 */
	public static String checkEncoding(String query) {
		String encoding = "UTF-8";
		int idx = 0, cOctets = 0;
		if ((query == null) || (query.length() < 3))
			return encoding;
		while (cOctets == 0) {
			idx = query.indexOf('%', idx);
			if (-1 == idx)
				break;
			cOctets = 0;
			int u8Count = 0;
			while (idx + 2 < query.length()) {
				if ('%' != query.charAt(idx))
					break;
				char first = query.charAt(idx + 1);
				if (('u' == first) || ('U' == first))
					// %uencoded: UTF-16
					return encoding;
				int ch = Misc.charAsHex(first);
				if (-1 == ch)
					break;
				ch <<= 4;
				ch |= Misc.charAsHex(query.charAt(idx + 2));
				// cOctets is the number of UTF-8 continuation bytes still expected; zero means the
				// next escape must start a new character.
				if (cOctets == 0) {
					// ASCII
					if (ch < 0x80) {
						idx += 3;
						continue;
					}
					// 由首字节的高位计算UTF-8后续字节数
					do {
						// The number of leading 1 bits minus one is the continuation count: 0xE4
						// gives 2, 0xD6 gives 1, and a lone continuation byte such as 0x9A gives
						// 0, which is marked invalid.
						ch <<= 1;
						cOctets++;
					} while ((ch & 0x80) != 0);
					cOctets--;
					if (cOctets == 0) {
						cOctets = 0xFF;
						break;
					}
					u8Count++;
					idx += 3;
					continue;
				} else if (0x80 == (ch & 0xC0)) {
					// Continuation bytes must have the form 10xxxxxx; e.g. "%D6%D0" fails at D0
					// and the result is GBK.
					cOctets--;
					idx += 3;
					continue;
				} else {
					cOctets = 0xFF;
					break;
				}
			}
			// e.g. "%E4%B8%AD" counts down 2, 1, 0 with one multi-byte sequence seen, so the scan
			// stops with UTF-8.
			if ((cOctets == 0) && (u8Count > 0)) {
				break;
			}
			if (idx >= query.length()) {
				break;
			}
			// After a '%' with an invalid hex digit, step past it so the next search finds the
			// following escape.
			if ('%' == query.charAt(idx))
				idx += 1;
		}
		// A positive count means an unfinished sequence or the invalid marker 0xFF.
		if (cOctets > 0)
			encoding = "GBK";
		return encoding;
	}

	public static String getMsg(String userName, String content) {
		// Replaces each "userName " with the second-person pronoun, then removes tokens of the
		// form "user+word:", e.g. "user+abc:hi" becomes "hi".
		content = content.replace(userName + " ", "您 ");
		content = content.replaceAll("user\\+\\w*:", "");
		return content;
	}

	/*
	 * 对回复之前做处理，对所有人名加跳转及农家乐网签
	 */
	public static String getReply(String replyfrom, String replyto,
			String content) throws UnsupportedEncodingException {
		// Prepends a header linking replyfrom, and replyto when given, to the user home page. Ids
		// in URLs are URL-encoded as UTF-8 and displayed captions are XML-escaped, and a script
		// tag is added per user. A "<br>" separates the header from content.
		if (replyto == null || replyto.length() == 0) {
			content = "<a href='../sns/userhome.jspx?uid="
					+ URLEncoder.encode(replyfrom, "utf-8")
					+ "' target=_blank>"
					+ encodeXML(getUIDName(replyfrom))
					+ "</a>"
					+ "<script type=\"text/javascript\" src=\"../profiles/validateimage.jspx?id="
					+ URLEncoder.encode(getUIDName(replyfrom), "utf-8") + "\"></script>" + "<br>" + content;
		} else {
			content = "<a href='../sns/userhome.jspx?uid="
					+ URLEncoder.encode(replyfrom, "utf-8")
					+ "' target=_blank>"
					+ encodeXML(getUIDName(replyfrom))
					+ "</a>"
					+ "<script type=\"text/javascript\" src=\"../profiles/validateimage.jspx?id="
					+ URLEncoder.encode(getUIDName(replyfrom), "utf-8")
					+ "\"></script>"
					+ " 回复 "
					+ "<a href='../sns/userhome.jspx?uid="
					+ URLEncoder.encode(replyto, "utf-8")
					+ "' target=_blank>"
					+ encodeXML(getUIDName(replyto))
					+ "</a>"
					+ "<script type=\"text/javascript\" src=\"../profiles/validateimage.jspx?id="
					+ URLEncoder.encode(getUIDName(replyto), "utf-8") + "\"></script>" + "<br>" + content;
		}
		return content;
	}

	/**
	 * 获取姓名昵称或手机号码
	 */
	public static String getUIDName(String uid) {
		// Delegates to UniteId.getCaption for the display caption of uid.
		return UniteId.getCaption(uid);
	}

	/**
	 * 获取距离时间
	 */
	public static String agoDataFormat(Date date) {
		// Reports the largest unit with a nonzero whole count; 90 minutes gives 5,400,000 /
		// 3,600,000 = 1 hour. Less than a second, or a future date, gives the one-second text; a
		// null date throws.
		long distance = System.currentTimeMillis() - date.getTime();
		long quotient;
		if ((quotient = distance / DAY_OF_MILLIS) > 0) {
			return quotient + "天前";
		}
		if ((quotient = distance / HOUR_OF_MILLIS) > 0) {
			return quotient + "小时前";
		}
		if ((quotient = distance / MINUTE_OF_MILLIS) > 0) {
			return quotient + "分钟前";
		}
		if ((quotient = distance / SECOND_OF_MILLIS) > 0) {
			return quotient + "秒前";
		}
		return "1秒前";
	}

	static public String replaceParamster(String url, String name,
			String value) {
		// Replaces the value of the first "name=" that follows '?' or '&', up to the next '&'. For
		// "p?a=1&b=2" with a=9, the result is "p?a=9&b=2". A match preceded by any other
		// character, like "xa=", is skipped.
		String param = new StringBuilder(String.valueOf(name)).append('=').toString();
		int pos = 0;
		while (true) {
			pos = url.indexOf(param, pos);
			if (-1 == pos)
				break;
			if (pos > 0) {
				char ch = url.charAt(pos - 1);
				if (('&' == ch) || ('?' == ch)) {
					int idx = url.indexOf('&', pos + param.length());

					StringBuilder sb = new StringBuilder(url.substring(0, pos
							+ param.length()));
					Misc.encodeUrl(value, sb);
					if (-1 != idx)
						sb.append(url.substring(idx));
					return sb.toString();
				}
			}
			pos = pos + param.length();
		}
		// No existing parameter: append it with '?' if the URL has none yet, otherwise with '&';
		// the value is URL-encoded by Misc.encodeUrl in both paths.
		StringBuilder sb = new StringBuilder(url);
		sb.append((-1 == url.indexOf('?')) ? '?' : '&');
		sb.append(name).append('=');
		Misc.encodeUrl(value, sb);
		return sb.toString();
	}

	public static String inputValToString(String inputVal) {
		return toString(inputVal);
	}

	public static int inputValToInt(String inputVal) {
		return Misc.toInt(inputVal, 0);
	}

	public static int inputValToInt(String inputVal, int def) {
		return Misc.toInt(inputVal, def);
	}

	public static Date inputValToDate(String inputVal) {
		return Misc.parseDate(inputVal);

	}

	/**
	 * Only the exact, case-sensitive "true" and "1" count as true.
	 */
	public static boolean inputValToBoolean(String inputVal) {
		if ("true".equals(inputVal) || "1".equals(inputVal))
			return true;
		else
			return false;
	}

	/**
	 * Masks text for display: one character is kept, two become first plus "*", 3 to 6 keep the
	 * first and last with stars between, and longer text loses four characters around the middle.
	 */
	public static String genString(String _str) {
		if (_str == null || _str.length() == 0) {
			return "";
		}
		String result = "";
		char[] str = _str.toCharArray();
		if (2 == str.length) {
			return new StringBuilder().append(str[0]).append("*").toString();
		}else if(1>= str.length){
			return _str;
		}
		else if (6 >= str.length) {
			result += str[0];
			for (int i = 0; i < str.length - 2; i++) {
				result += "*";
			}
			result += str[str.length - 1];
			return result;
		} else {
			// For 11 characters middle is 5, so indexes 0 to 2 and 7 to 10 are kept: "abcdefghijk"
			// becomes "abc****hijk".
			int middle = str.length / 2;
			String str1 = _str.substring(0, middle - 2);
			String str2 = _str.substring(middle + 2, str.length);
			return (str1 + "****" + str2);
		}
	}
	
	/**
	 * 
	 * 获取IP地址取关于cdn
	 * 
	 *********************************************************************************/
	public static String getRealIp(HttpServletRequest request) {
		// Uses the X-Forwarded-For header, as a whole, only when the direct peer is loopback or in
		// one of the listed private prefixes and the header is non-empty.
		String ip = Misc.toString(request.getRemoteAddr());
		if ("127.0.0.1".equals(ip) || ip.startsWith("192.168.")
				|| ip.startsWith("172.16.1.") || ip.startsWith("10.0.")) {
			String fip = Misc.toString(request.getHeader("X-Forwarded-For"));
			if (fip.length() > 0)
				ip = fip;
		}
		return ip;
	}
	
	/*
	 * 对一些特殊字符和转义符进行处理
	 */
	public static String encodeXML(String str){
		if(str == null || str.length() == 0)
			return str;
		// "&" is replaced first so the entities added by later replacements are not escaped a
		// second time.
		return str.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\'", "&apos;")
				.replace("\"" ,"&quot;");
	}


	/**
	 * Treats val as hundredths and inserts a decimal point before the last two digits: 12345 gives
	 * "123.45", 5 gives "00.05", and 0 gives "00.00".
	 */
	public static String priceFmt(int val){
		if(val == 0)
			return "00.00";
		String amount = Misc.toString(Integer.valueOf(val));
		int r = amount.length();
		if(r < 2)
			return "00.0" + amount;
		return amount.substring(0, r - 2) + "." + amount.substring(r - 2, r);
	}
	
	/**
	 * 判断频道名称合法性
	 * 
	 * @param channel
	 *            频道名称
	 * @return 是否合法
	 */
	public static boolean checkChannelName(String channel) {
		// At most 15 characters, each a digit, an ASCII letter, a CJK ideograph from U+4E00 to
		// U+9FA5 or a full-width form; an empty name passes and null throws.
		if (channel.length() > 15)
			return false;
		for (final char c : channel.toCharArray()) {
			// ASCII字符,数字
			if ((c >= '0' && c <= '9')
					// 英文字母
					|| (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					// 汉字字符
					|| (c >= '\u4E00' && c <= '\u9FA5')
					// 全角字符
					|| (c >= '\uFF00' && c <= '\uFFEF')) {
				continue;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * 通过accept来判断访问user-agent类型
	 */
	public static boolean isMobile(HttpServletRequest request){
		// Treated as mobile when Accept names the WAP XHTML type, when User-Agent is missing or
		// blank, or when it contains any listed token; some tokens must be followed by a space to
		// match.
		String accept = Misc.toString(request.getHeader("accept"))
				.toLowerCase();
		String agent = Misc.toString(request.getHeader("user-agent")).trim()
				.toLowerCase();
		if (_TraceEnabled)
			_Logger.trace("agent" + agent + ";accept：" + accept);
		if (-1 != accept.indexOf("application/vnd.wap.xhtml+xml"))
			return true;
		if (agent.length() == 0) {
			return true;
		}
		if (-1 == agent.indexOf("symbianos")
				&& -1 == agent.indexOf("windows ce")
				&& -1 == agent.indexOf("android ")
				&& -1 == agent.indexOf("iphone ")
				&& -1 == agent.indexOf("mobilesafari ")
				&& -1 == agent.indexOf("brew")
				)
			return false;
		return true;
	}
}
