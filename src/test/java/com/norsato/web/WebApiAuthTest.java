/*
 * Checks WebApiAuth against a Fake request whose headers, URI and remote address come from the
 * shared values map, so each test fills the map before building a WebApiAuth from it. sign writes
 * a key made of the hex timestamp, a dash and the account, and an upper-case MD5 sign over
 * passcode, key and "/api".
 */
package com.norsato.web;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class WebApiAuthTest {
  final Map<String, Object> values = new HashMap<String, Object>();
  final HttpServletRequest request = Fake.of(HttpServletRequest.class, values);

  /**
   * Lower-case hex of the MD5 digest, zero-padded to 32 digits because BigInteger drops leading
   * zeros.
   */
  static String md5(String text) throws Exception {
    byte[] bs = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
    return String.format("%032x", new BigInteger(1, bs));
  }

  /** signs the request as account at time ts, with the given passcode */
  void sign(long ts, String account, String passcode) throws Exception {
    String key = Long.toHexString(ts) + "-" + account;
    values.put("getHeader:Z-KEY", key);
    values.put("getHeader:Z-SIGN", md5(passcode + key + "/api").toUpperCase());
    values.put("getRequestURI", "/api");
  }

  @Test
  public void aSignedRequestIsAuthenticatedWithItsAccount() throws Exception {
    values.put("getHeader:User-Agent", "curl");
    // The account goes in URL-encoded and getAccount returns it decoded; a limit of 0xFFF, below
    // the key's 0x1000, is accepted.
    sign(0x1000L, "%E5%BC%A0san", "pw");
    WebApiAuth auth = new WebApiAuth(request);
    assertTrue(auth.verifySign("/api", "pw", 0xFFFL));
    assertTrue(auth.isAuth());
    assertEquals("张san", auth.getAccount());
    assertEquals("curl", auth.getAgent());
    // A Z-Agent header wins over User-Agent.
    values.put("getHeader:Z-Agent", "app");
    assertEquals("app", new WebApiAuth(request).getAgent());
  }

  @Test
  public void aWrongSignOrAStaleTimestampIsRefused() throws Exception {
    sign(0x1000L, "bob", "pw");
    WebApiAuth auth = new WebApiAuth(request);
    assertFalse(auth.verifySign("/api", "other", 0L));
    assertFalse(auth.isAuth());
    // A limit equal to the key's 0x1000 is refused, and with no headers at all the check returns
    // false and does not throw.
    assertFalse(new WebApiAuth(request).verifySign("/api", "pw", 0x1000L));
    values.clear();
    assertFalse(new WebApiAuth(request).verifySign("/api", "pw", 0L));
  }

  @Test
  public void conditionAuthIsTrustedOrUntrusted() throws Exception {
    sign(0x1000L, "bob", "pw");
    // The same sign and limit rules choose between the TRUSTED and UNTRUSTED instances.
    assertSame(WebApiAuth.TRUSTED, WebApiAuth.getConditionAuth(request, "pw", 0L));
    assertSame(WebApiAuth.UNTRUSTED, WebApiAuth.getConditionAuth(request, "pw", 0x1000L));
    assertSame(WebApiAuth.UNTRUSTED, WebApiAuth.getConditionAuth(request, "other", 0L));
  }

  @Test
  public void realIpComesFromXForwardedForOnlyBehindALocalProxy() {
    values.put("getHeader:X-Forwarded-For", "203.0.113.9");
    for (String proxy : new String[] {"127.0.0.1", "192.168.3.4", "172.16.1.20"}) {
      values.put("getRemoteAddr", proxy);
      assertEquals("203.0.113.9", WebApiAuth.getRealIp(request));
    }
    for (String direct : new String[] {"198.51.100.7", "172.16.2.20"}) {
      values.put("getRemoteAddr", direct);
      assertEquals(direct, WebApiAuth.getRealIp(request));
    }
    values.put("getRemoteAddr", "127.0.0.1");
    values.remove("getHeader:X-Forwarded-For");
    assertEquals("127.0.0.1", WebApiAuth.getRealIp(request));
  }
}
