/*
 * One Jetty server and WebAppContext, built once for the class on a temp resource directory with
 * no defaults descriptor, serve a single servlet on every path. The servlet prints the q parameter
 * and the three PURL request attributes joined by "|", after the sorted parameter names for a
 * POST, so each assertion reads the context's decoding and attribute choices from one line. The
 * tests share the static fields, so one that sets PURLs must clear them again.
 */
package com.norsato.web.jetty;

import static org.junit.Assert.*;

import com.norsato.web.Http;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.TreeSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebAppContextTest {
  static Server _Server;
  static WebAppContext _Context;
  static String _Url;

  @BeforeClass
  public static void start() throws Exception {
    _Server = new Server();
    SelectChannelConnector connector = new SelectChannelConnector();
    connector.setHost("127.0.0.1");
    _Server.addConnector(connector);
    _Context = new WebAppContext();
    _Context.setContextPath("/");
    _Context.setResourceBase(Files.createTempDirectory("webapp").toString());
    _Context.setDefaultsDescriptor(null);
    _Context.addServlet(new ServletHolder(new HttpServlet() {
      private static final long serialVersionUID = 1L;

      @Override
      protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // UTF-8 output matches the decoding in Http.text, so the Chinese results compare
        // correctly.
        response.setCharacterEncoding("utf-8");
        if ("POST".equals(request.getMethod())) {
          // A TreeSet sorts the names, giving a fixed order to compare against.
          response.getWriter().print(new TreeSet<Object>(Collections.list(request.getParameterNames())));
        }
        response.getWriter().print(request.getParameter("q") + "|" + request.getAttribute(WebAppContext.PURL_IMAGE) + "|"
            + request.getAttribute(WebAppContext.PURL_JS) + "|" + request.getAttribute(WebAppContext.PURL_CSS));
      }
    }), "/*");
    _Server.setHandler(_Context);
    _Server.start();
    _Url = "http://127.0.0.1:" + connector.getLocalPort();
  }

  @AfterClass
  public static void stop() throws Exception {
    _Server.stop();
  }

  @Test
  public void decodesGbkUtf8AndPercentUQueries() throws Exception {
    // The same two characters sent as GBK bytes, as UTF-8 bytes and as %u escapes all give the
    // same text; %41 is an ordinary escape and a trailing % is kept as it is.
    assertEquals("中文|null|null|null", new Http(_Url + "/a?q=%D6%D0%CE%C4", null).text());
    assertEquals("中文|null|null|null", new Http(_Url + "/a?q=%E4%B8%AD%E6%96%87", null).text());
    assertEquals("中文|null|null|null", new Http(_Url + "/a?q=%u4E2D%u6587", null).text());
    assertEquals("中Ab%|null|null|null", new Http(_Url + "/a?q=%u4E2D%41b%", null).text());
    // A POST sees both the body and the query parameter, each decoded whichever of the three forms
    // it uses.
    assertEquals("[q, x]中文|null|null|null", new Http(_Url + "/a?x=%D6%D0", "q=%D6%D0%CE%C4".getBytes()).text());
    assertEquals("[q, x]中文|null|null|null", new Http(_Url + "/a?x=%u4E2D", "q=%E4%B8%AD%E6%96%87".getBytes()).text());
  }

  @Test
  public void jspRequestsSeeThePurlsUnlessOverHttps() throws Exception {
    // With no PURLs set, all three attributes are null even for a .jsp path.
    assertEquals("x|null|null|null", new Http(_Url + "/p.jsp?q=x", null).text());
    _Context.setPurlImage("//img/");
    _Context.setPurlJs("//js/");
    _Context.setPurlCss("//css/");
    try {
      // Once set, the PURLs appear only for .jsp paths, and not when the x-zuoche-https header is
      // "true".
      assertEquals("x|//img/|//js/|//css/", new Http(_Url + "/p.jsp?q=x", null).text());
      assertEquals("x|null|null|null", new Http(_Url + "/p.html?q=x", null).text());
      assertEquals("x|null|null|null", new Http(_Url + "/p.jsp?q=x", null, "x-zuoche-https", "true").text());
    } finally {
      _Context.setPurlImage(null);
      _Context.setPurlJs(null);
      _Context.setPurlCss(null);
    }
  }
}
