/*
 * Tests ServletUtils across text escaping and formatting, input validators, HTTP cache headers
 * with 304 answers, entity download, request helpers and message formatting. The request and
 * response passed in are fakes built over the maps req and resp. Each test puts the values the
 * request should return into req, under keys such as "getHeader:Name". It then reads what the code
 * set from resp, under keys such as "setHeader:Name" or "setStatus". Within one test the maps keep
 * every earlier write, so later steps see earlier headers unless a key is removed; JUnit 4 builds
 * a fresh instance for each test method.
 */
package com.norsato.web.util;

import static org.junit.Assert.*;

import com.norsato.tern.NameItem;
import com.norsato.tern.storage.Entity;
import com.norsato.web.Fake;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class ServletUtilsTest {
  final Map<String, Object> req = new HashMap<String, Object>(), resp = new HashMap<String, Object>();
  final HttpServletRequest request = Fake.of(HttpServletRequest.class, req);
  final HttpServletResponse response = Fake.of(HttpServletResponse.class, resp);

  @Test
  public void htmlAndText() {
    // A "\r\n" pair becomes one <br/>, and a space becomes &nbsp; rather than staying literal.
    assertEquals("&lt;a&nbsp;b&gt;<br/>&apos;&quot;", ServletUtils.encodeHTML("<a b>\r\n'\""));
    assertEquals("<a b>\n", ServletUtils.decodeHTML("&lt;a&nbsp;b&gt;<br>"));
    // The <p> tag turns into a leading newline, the script tag and its content are dropped, and
    // entities are decoded.
    assertEquals("\na<b c&d\nz", ServletUtils.HtmlToText("<p>a&lt;b&nbsp;c&amp;d<script>x</script><br>z"));
    // An ampersand that does not start an entity passes through unchanged.
    assertEquals("Tom & Jerry and\nTom & Jerry", ServletUtils.HtmlToText("Tom & Jerry and<br>Tom & Jerry"));
    // The content of style and script elements goes with their tags, and the outer spaces are
    // trimmed.
    assertEquals("ab", ServletUtils.delHTMLTag(" <style>p{}</style><b>a</b><script>x</script>b "));
    assertEquals("&amp;&lt;&gt;&apos;&quot;", ServletUtils.encodeXML("&<>'\""));
    // The single quote is left as it is, while the double quote, newline, carriage return and
    // backslash are escaped.
    assertEquals("\\\"\\n\\r\\\\'", ServletUtils.escapeJScript("\"\n\r\\'"));
    // Only the option whose value text equals "2" is marked selected; the Integer value 2 is
    // compared as text.
    assertEquals("<option value='1'>一</option><option value='2' selected>二</option>",
        ServletUtils.select(Arrays.asList(new NameItem("一", 1), new NameItem("二", 2)), "2"));
    // A single string comes back unescaped and without <br>; the two-string case below escapes
    // each one and ends each with <br>.
    assertEquals("a", ServletUtils.formatStrings(new String[] {"a"}));
    assertEquals("&lt;a<br>b<br>", ServletUtils.formatStrings(new String[] {"<a", "b"}));
    assertEquals("abc...", ServletUtils.substr("abcdef", 3));
    // Masking traced from these cases: 2 characters keep the first, 4 keep the first and last, and
    // 9 keep the first two and last three.
    assertEquals("a*", ServletUtils.genString("ab"));
    assertEquals("a**d", ServletUtils.genString("abcd"));
    assertEquals("ab****ghi", ServletUtils.genString("abcdefghi"));
    // Across these four cases the result is the last run of digits, or "" when there is none.
    assertEquals("12", ServletUtils.getNumber("12a"));
    assertEquals("1", ServletUtils.getNumber("abc1"));
    assertEquals("3", ServletUtils.getNumber("a12b3"));
    assertEquals("", ServletUtils.getNumber("abc"));
  }

  @Test
  public void checks() {
    // Both are 11 digits; only the one starting "13" is accepted.
    assertTrue(ServletUtils.isMobilePhone("13812345678"));
    assertFalse(ServletUtils.isMobilePhone("12812345678"));
    assertTrue(ServletUtils.verifyEmailAddress("a.b@c-d.com"));
    assertFalse(ServletUtils.verifyEmailAddress("a@b"));
    // The 18-digit form accepts an X check character; the next two differ only in the last digit,
    // or in a birth-date part of 1949-02-30.
    assertTrue(ServletUtils.verfiyIdCard("11010519491231002X"));
    assertFalse(ServletUtils.verfiyIdCard("110105194912310021"));
    assertFalse(ServletUtils.verfiyIdCard("110105194902300028"));
    // The 15-digit form is accepted, but not with 99 as its first two digits or with letters.
    assertTrue(ServletUtils.verfiyIdCard("110105491231002"));
    assertFalse(ServletUtils.verfiyIdCard("990105491231002"));
    assertFalse(ServletUtils.verfiyIdCard("ab0105491231002"));
    assertTrue(ServletUtils.verifyLoginName("ab@c"));
    assertFalse(ServletUtils.verifyLoginName("abc"));
    assertTrue(ServletUtils.checkChannelName("频道Ａ1a"));
    assertFalse(ServletUtils.checkChannelName("a b"));
    // A 16-character name is rejected even though every character is allowed on its own.
    assertFalse(ServletUtils.checkChannelName("0123456789abcdef"));
  }

  @Test
  public void cacheControlAnswers304OnAMatchingETagOrDate() {
    // A true return means the body should be sent; the boolean selects public or private in
    // Cache-Control.
    assertTrue(ServletUtils.cacheControl(request, response, 3600, false));
    assertEquals("max-age=3600, public", resp.get("setHeader:Cache-Control"));
    assertTrue(ServletUtils.cacheControl(request, response, 3600, true));
    assertEquals("max-age=3600, private", resp.get("setHeader:Cache-Control"));

    // Feeding back the ETag from the previous call makes the tags match, so the call answers 304
    // and returns false. Removing setStatus lets the check further down prove that a new 304 was
    // set.
    req.put("getHeader:If-None-Match", resp.get("setHeader:ETag"));
    assertFalse(ServletUtils.cacheControl(request, response, 3600));
    assertEquals(304, resp.remove("setStatus"));
    req.put("getHeader:If-None-Match", "other");
    assertTrue(ServletUtils.cacheControl(request, response, 3600));

    // Dropping If-None-Match tests the If-Modified-Since path on its own, using the Last-Modified
    // value the code set itself.
    req.remove("getHeader:If-None-Match");
    req.put("getHeader:If-Modified-Since", resp.get("setHeader:Last-Modified"));
    assertFalse(ServletUtils.cacheControl(request, response, 3600));
    assertEquals(304, resp.get("setStatus"));

    // With max-age 0 the call returns true even though If-Modified-Since still matches, and it
    // sends no-cache headers instead.
    assertTrue(ServletUtils.cacheControl(request, response, 0));
    assertEquals("private", resp.get("setHeader:Cache-Control"));
    assertEquals("no-cache", resp.get("setHeader:Pragma"));
    // With the NOCHECK option the matching If-Modified-Since still left in req does not stop the
    // response.
    assertTrue(ServletUtils.cacheControl(request, response, 60, ServletUtils.CC_OPTION_ON_QUERYSTRING | ServletUtils.CC_OPTION_NOCHECK));
  }

  @Test
  public void outputEntitySendsItOr404Or304() throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The output stream collects every byte written into body, so the downloaded content can be
    // compared.
    resp.put("getOutputStream", new ServletOutputStream() {
      @Override
      public void write(int b) {
        body.write(b);
      }
    });
    // A 3-byte entity whose name has a directory part, token t1 and last update at epoch 0.
    Entity entity = new Entity() {
      public String getType() { return null; }
      public long length() { return 3; }
      public String getName() { return "dir/a.txt"; }
      public void download(OutputStream out) throws IOException { out.write("abc".getBytes()); }
      public String getToken() { return "t1"; }
      public Date getLastupdate() { return new Date(0); }
    };
    // A null entity returns false and answers 404 through sendError.
    assertFalse(ServletUtils.outputEntity(null, request, response, 60));
    assertEquals(404, resp.get("sendError"));

    assertTrue(ServletUtils.outputEntity(entity, request, response, 60));
    assertEquals("abc", body.toString());
    // A null type falls back to application/octet-stream, and the file name keeps only the part
    // after the last "/". Date(0) is formatted in GMT.
    assertEquals("application/octet-stream", resp.get("setContentType"));
    assertEquals("attachment; filename=a.txt", resp.get("addHeader:Content-Disposition"));
    assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", resp.get("setHeader:Last-Modified"));

    // The quoted token "t1" matches the entity's token. The call still returns true but answers
    // 304 through sendError; removing the earlier 404 first makes the check see the new value.
    req.put("getHeader:If-None-Match", "\"t1\"");
    resp.remove("sendError");
    assertTrue(ServletUtils.outputEntity(entity, request, response, 60));
    assertEquals(304, resp.get("sendError"));
  }

  @Test
  public void httpHelpers() {
    // The redirect sets a Location header and status 302 on the response.
    ServletUtils.sendRedirect("/to", request, response);
    assertEquals("/to", resp.get("addHeader:Location"));
    assertEquals(302, resp.get("setStatus"));

    req.put("getRequestURI", "/a/b/c.jsp");
    req.put("getHeader:Referer", "http://h/a/b/c/d.jsp?x=1");
    // The Referer's directory /a/b/c/ is one level deeper than the request's directory /a/b/, so a
    // relative path gets one "../". An absolute path is returned unchanged.
    assertEquals("../x.png", ServletUtils.getFixPath("x.png", request));
    assertEquals("/x.png", ServletUtils.getFixPath("/x.png", request));

    req.put("getRequestURL", new StringBuffer("http://h:8080/a/b"));
    // Scheme, host and port are kept and the path is cut back to "/".
    assertEquals("http://h:8080/", ServletUtils.getHostUrl(request));

    req.put("getRemoteAddr", "10.0.0.5");
    req.put("getHeader:X-Forwarded-For", "203.0.113.9");
    assertEquals("203.0.113.9", ServletUtils.getRealIp(request));
    req.put("getRemoteAddr", "198.51.100.7");
    assertEquals("198.51.100.7", ServletUtils.getRealIp(request));

    req.put("getHeader:user-agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X)");
    assertTrue(ServletUtils.isMobile(request));
    req.put("getHeader:user-agent", "Mozilla/5.0 (X11; Linux x86_64)");
    assertFalse(ServletUtils.isMobile(request));
    // A WAP accept header marks the request as mobile even though the desktop user agent is still
    // set.
    req.put("getHeader:accept", "application/vnd.wap.xhtml+xml");
    assertTrue(ServletUtils.isMobile(request));

    // An existing p is replaced in place, with the space encoded as %20. "xp" does not count as p,
    // so p is appended with "&", and a URL without a query gets "?".
    assertEquals("a.jsp?x=1&p=3%204&y=2", ServletUtils.replaceParamster("a.jsp?x=1&p=2&y=2", "p", "3 4"));
    assertEquals("a.jsp?xp=1&p=5", ServletUtils.replaceParamster("a.jsp?xp=1", "p", "5"));
    assertEquals("a.jsp?p=5", ServletUtils.replaceParamster("a.jsp", "p", "5"));

    // A percent-encoded byte sequence that is not valid UTF-8 is reported as GBK, and a valid
    // UTF-8 one as UTF-8.
    assertEquals("GBK", ServletUtils.checkEncoding("q=%D6%D0%CE%C4"));
    assertEquals("UTF-8", ServletUtils.checkEncoding("q=%E4%B8%AD%E6%96%87"));
  }

  @Test
  public void messages() throws Exception {
    // The actor's name matches the viewer's, so it becomes 您, and the "user+12:" prefix is reduced
    // to the caption after the colon.
    assertEquals("您 关注了 李四", ServletUtils.getMsg("张三", "张三 关注了 user+12:李四"));
    String reply = ServletUtils.getReply("user+1:张三", "user+2:<i>李四", "好");
    // The link text shows each caption HTML-escaped, the id parameter carries the raw caption
    // URL-encoded as UTF-8, and the message follows a <br>.
    assertTrue(reply, reply.contains(">张三</a>") && reply.contains(" 回复 ") && reply.contains(">&lt;i&gt;李四</a>") && reply.endsWith("<br>好"));
    assertTrue(reply, reply.contains("?id=%3Ci%3E%E6%9D%8E%E5%9B%9B\"") && !reply.contains("<i>"));
    // 7,300,000 ms is just over two hours, and three days plus a second gives 3天前.
    assertEquals("2小时前", ServletUtils.agoDataFormat(new Date(System.currentTimeMillis() - 7300000L)));
    assertEquals("3天前", ServletUtils.agoDataFormat(new Date(System.currentTimeMillis() - 3 * 86400000L - 1000L)));
    // The input is taken as hundredths: 12345 gives 123.45, and 5 gives 00.05, so the integer part
    // is padded to two digits.
    assertEquals("123.45", ServletUtils.priceFmt(12345));
    assertEquals("00.05", ServletUtils.priceFmt(5));
    // Text that is not a number falls back to the given default, and surrounding spaces are
    // trimmed before parsing.
    assertEquals(7, ServletUtils.inputValToInt("x", 7));
    assertEquals(12, ServletUtils.inputValToInt(" 12"));
    assertEquals("2020-01-02", new java.text.SimpleDateFormat("yyyy-MM-dd").format(ServletUtils.inputValToDate("2020-01-02")));
    assertNull(ServletUtils.inputValToDate("x"));
    assertTrue(ServletUtils.inputValToBoolean("1"));
    assertEquals("a", ServletUtils.inputValToString(" a "));
  }
}
