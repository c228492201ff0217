/*
 * Holds the caller identity read from the Z-* request headers and checks its signature. The Z-KEY
 * token carries a hexadecimal timestamp and a URL-encoded account, and the signature is a hash
 * over passcode, token and service URI compared with Z-SIGN. verifySign updates the instance's
 * auth flag, while getConditionAuth performs the same check without building an instance and
 * returns one of the shared constants. getRealIp picks the client address, using X-Forwarded-For
 * only for local or listed private sources.
 */
package com.norsato.web;

import com.norsato.tern.remote.AuthInfo;
import com.norsato.tern.util.Misc;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

public class WebApiAuth implements AuthInfo {
  /**
   * Shared instances with empty header fields; getConditionAuth returns TRUSTED or UNTRUSTED.
   */
  public final static WebApiAuth TRUSTED = new WebApiAuth(true, 0);
  public final static WebApiAuth UNTRUSTED = new WebApiAuth(false, 0);

  public final static WebApiAuth PRIVILEGE = new WebApiAuth(true, 4096);

  public final String agent, language, zId, zKey, zSign;
  public final long timestamp;
  public final String account;
  protected boolean m_IsAuth;
  /**
   * Set only by the package constructor; instances built from a request keep 0.
   */
  protected int m_Policy;

  public WebApiAuth(HttpServletRequest request) {
    // A non-empty Z-Agent header takes precedence over User-Agent.
    String u = Misc.toString(request.getHeader("Z-Agent"));
    if (u.length() == 0) {
      u = Misc.toString(request.getHeader("User-Agent"));
    }
    this.agent = u;
    this.language = Misc.toString(request.getHeader("Accept-Language"));
    this.zId = Misc.toString(request.getHeader("Z-ID"));
    this.zKey = Misc.toString(request.getHeader("Z-KEY"));
    this.zSign = Misc.toString(request.getHeader("Z-SIGN"));

    // Token form is hexTimestamp-encodedAccount, for example "1a-bob%40x" gives timestamp 26 and
    // account "bob@x".
    int idx = zKey.indexOf('-');
    if (-1 == idx) {
      this.timestamp = 0L;
      u = "";
    } else {
      // A prefix that is not valid hex makes parseLong throw NumberFormatException out of the
      // constructor.
      this.timestamp = Long.parseLong(zKey.substring(0, idx), 16);
      try {
        u = URLDecoder.decode(zKey.substring(idx + 1), "utf-8");
      } catch (UnsupportedEncodingException e) {
        u = "";
        RemoteService._Logger.warn(new StringBuilder("无效帐号格式：").append(zKey.substring(idx + 1)).toString());
      }
    }
    this.account = u;
    // The instance starts authenticated; only verifySign can turn the flag off.
    this.m_IsAuth = true;
  }

  WebApiAuth(boolean isAuth, int policy) {
    this.m_IsAuth = isAuth;
    this.agent = this.language = this.zId = this.zKey = this.zSign = "";
    this.timestamp = 0L;
    this.account = "";
    this.m_Policy = policy;
  }

  public boolean verifySign(String serviceUri, String passcode, long timestamp) {
    // A nonzero limit rejects tokens whose timestamp is not strictly newer: with limit 26, a token
    // stamped 26 fails and one stamped 27 proceeds; a limit of 0 skips the check.
    if (0L != timestamp && this.timestamp <= timestamp) {
      RemoteService._Logger.warn(new StringBuilder("时间戳无效(").append(timestamp).append(")：").append(this).toString());
      this.m_IsAuth = false;
      return false;
    }
    // The signature input is passcode, then the whole token, then the URI; a null passcode
    // contributes the text "null".
    String key = new StringBuilder(String.valueOf(passcode)).append(zKey).append(serviceUri).toString();
    String sign = Misc.md5Hash(key);
    // Case is ignored, so upper- and lower-case hex signatures both match.
    m_IsAuth = sign.equalsIgnoreCase(zSign);
    return m_IsAuth;
  }

  @Override
  public String toString() {
    return new StringBuilder(agent).append('|').append(language).append('|').
            append(zId).append('|').append(zKey).
            append('{').append(timestamp).append(',').append(account).append('}').append('|').
            append(zSign).toString();
  }

  public String getAccount() {
    return account;
  }

  public String getAgent() {
    return agent;
  }

  public String getId() {
    return zId;
  }

  public String getSign() {
    return zSign;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public String getToken() {
    return zKey;
  }

  @Override
  public boolean isAuth() {
    return m_IsAuth;
  }

  public int getPolicy() {
    return m_Policy;
  }

  /**
   * Uses the request URI as the signed service URI.
   */
  public static WebApiAuth getConditionAuth(HttpServletRequest request, String passcode, long timestamp) {
    String zKey = Misc.toString(request.getHeader("Z-KEY"));
    String zSign = Misc.toString(request.getHeader("Z-SIGN"));

    int idx = zKey.indexOf('-');
    long ts;
    if (-1 == idx) {
      ts = 0L;
    } else {
      ts = Long.parseLong(zKey.substring(0, idx), 16);
    }

    // A stale timestamp only logs and falls through to UNTRUSTED.
    if (0L != timestamp && ts <= timestamp) {
      RemoteService._Logger.warn(new StringBuilder("时间戳无效(").append(timestamp).append(")：").append(ts).toString());
    } else {
      String key = new StringBuilder(String.valueOf(passcode)).append(zKey).append(request.getRequestURI()).toString();
      String sign = Misc.md5Hash(key);
      if (sign.equalsIgnoreCase(zSign)) {
        return TRUSTED;
      }
    }

    return UNTRUSTED;
  }

  public static String getRealIp(HttpServletRequest request) {
    String ip = Misc.toString(request.getRemoteAddr());
    // For any other remote address the forwarded header is ignored and the remote address is
    // returned.
    if ("127.0.0.1".equals(ip) || ip.startsWith("192.168.") || ip.startsWith("172.16.1.")) {
      //是本机或内网反向调用，换成真实IP
      String fip = Misc.toString(request.getHeader("X-Forwarded-For"));
      if (fip.length() > 0) {
        ip = fip;
      }
    }
    return ip;
  }
}
