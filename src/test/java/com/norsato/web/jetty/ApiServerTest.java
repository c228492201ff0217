package com.norsato.web.jetty;

import static org.junit.Assert.*;

import com.norsato.web.Http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.After;
import org.junit.Test;

public class ApiServerTest {
  /** answers "hello", or ?size=N letters */
  static final HttpServlet HELLO = new HttpServlet() {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
      String size = request.getParameter("size");
      if (null != size) {
        response.setContentLength(Integer.parseInt(size)); // gzip sizes an answer by its length
      }
      // For size N the body is N letters 'a', built from a zero-filled char array.
      response.getWriter().print(null == size ? "hello" : new String(new char[Integer.parseInt(size)]).replace('\0', 'a'));
    }
  };

  ApiServer m_Server;

  String url(String path) {
    return "http://127.0.0.1:" + m_Server.getConnectors()[0].getLocalPort() + path;
  }

  ApiServer server() {
    m_Server = new ApiServer(0, 8);
    m_Server.getConnectors()[0].setHost("127.0.0.1");
    return m_Server;
  }

  @After
  public void stop() throws Exception {
    m_Server.stop();
    m_Server.destroy();
  }

  @Test
  public void routesMappedUrisAndLogsThem() throws Exception {
    File log = File.createTempFile("requests", ".log");
    log.deleteOnExit();
    // The mapping path "/Hello" matches without regard to case, so /hello and /HELLO both reach
    // HELLO and both are logged to the temp file.
    server().setServlets(Arrays.asList(new ServletMapping("/Hello", HELLO, new NCSARequestLog(log.getPath()))));

    assertEquals("hello", new Http(url("/hello"), null).text());
    assertEquals("hello", new Http(url("/HELLO"), null).text());
    Http missing = new Http(url("/nothing"), null);
    assertEquals(404, missing.status);
    assertEquals("Not Found", missing.text());

    // The request log is written asynchronously, so this polls up to 50 times, 50 ms apart, until
    // the last request appears.
    for (int i = 0; i < 50 && !new String(Files.readAllBytes(log.toPath())).contains("GET /HELLO "); ++i) {
      Thread.sleep(50);
    }
    String logged = new String(Files.readAllBytes(log.toPath()));
    // The unmapped /nothing gets its 404 without a log line.
    assertTrue(logged, logged.contains("GET /hello ") && logged.contains("GET /HELLO ") && !logged.contains("/nothing"));
  }

  @Test
  public void unmappedPathsReachTheWrappedHandler() throws Exception {
    // This handler takes the targets no mapping claims; it must mark the base request handled.
    server().setHandler(new AbstractHandler() {
      public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
        base.setHandled(true);
        response.getWriter().print("wrapped " + target);
      }
    });
    m_Server.setServlet(new ServletMapping("/hello", HELLO));
    assertEquals("hello", new Http(url("/hello"), null).text());
    assertEquals("wrapped /else", new Http(url("/else"), null).text());
  }

  @Test
  public void gzipsFromTheMinimumSizeForClientsThatAcceptIt() throws Exception {
    // With a 512-byte minimum, a 600-byte answer to a client accepting gzip is compressed, a
    // 100-byte one is not, and a client without Accept-Encoding gets plain bytes.
    server().setGzipEnabled(true);
    m_Server.setGzipMinSize(512);
    m_Server.setServlet(new ServletMapping("/hello", HELLO));

    Http big = new Http(url("/hello?size=600"), null, "Accept-Encoding", "gzip");
    assertEquals("gzip", big.header("Content-Encoding"));
    ByteArrayOutputStream plain = new ByteArrayOutputStream();
    GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(big.body));
    for (int c; -1 != (c = in.read());) {
      plain.write(c);
    }
    assertEquals(600, plain.size());
    Http small = new Http(url("/hello?size=100"), null, "Accept-Encoding", "gzip");
    assertNull(small.header("Content-Encoding"));
    assertEquals(100, small.body.length);
    Http refused = new Http(url("/hello?size=600"), null);
    assertNull(refused.header("Content-Encoding"));
    assertEquals(600, refused.text().length());
  }

  @Test
  public void restartsNowAndOnSchedule() throws Exception {
    server().setServlet(new ServletMapping("/hello", HELLO));
    m_Server.restart();
    assertEquals("hello", new Http(url("/hello"), null).text());

    // setAutoRestart creates m_RestartTask; running it by hand restarts the server, and destroy
    // sets the task back to null.
    m_Server.setAutoRestart(2);
    m_Server.m_RestartTask.run();
    assertTrue(m_Server.isStarted());
    assertEquals("hello", new Http(url("/hello"), null).text());
    m_Server.stop();
    m_Server.destroy();
    assertNull(m_Server.m_RestartTask);
  }
}
