/*
 * Sends one HTTP request per instance, with header pairs and an optional fixed-length body, then
 * reads the whole reply at once, so status and body are fixed fields. header and text read from
 * the kept connection afterwards.
 */
package com.norsato.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** One HTTP exchange of a test with a server on this machine: GET, or POST when a body is given. */
public class Http {
  public final int status;
  public final byte[] body;
  final HttpURLConnection m_Connection;

  public Http(String url, byte[] post, String... headers) throws IOException {
    m_Connection = (HttpURLConnection) new URL(url).openConnection();
    // Redirects are not followed, so a test sees a 302 and its Location header itself.
    m_Connection.setInstanceFollowRedirects(false);
    m_Connection.setReadTimeout(10000);
    // Headers come as name, value pairs; an odd count ends in an ArrayIndexOutOfBoundsException.
    for (int i = 0; i < headers.length; i += 2) {
      m_Connection.setRequestProperty(headers[i], headers[i + 1]);
    }
    if (null != post) {
      m_Connection.setDoOutput(true);
      m_Connection.setFixedLengthStreamingMode(post.length);
      m_Connection.getOutputStream().write(post);
    }
    status = m_Connection.getResponseCode();
    // A status of 400 or more reads the error stream, which can be null when there is no body;
    // body then stays empty.
    InputStream in = status < 400 ? m_Connection.getInputStream() : m_Connection.getErrorStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if (null != in) {
      for (int c; -1 != (c = in.read());) {
        bytes.write(c);
      }
      in.close();
    }
    body = bytes.toByteArray();
  }

  public String header(String name) {
    return m_Connection.getHeaderField(name);
  }

  public String text() {
    return new String(body, StandardCharsets.UTF_8);
  }
}
