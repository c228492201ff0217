/*
 * Puts a TernFilter in front of a servlet in a plain Jetty server on a local port; the filter is
 * set up with a timestamp attribute name, GBK request encoding, a counting flusher and an
 * authorizer that decides by path. The servlet prints the request encoding and whether the stamped
 * time lies within a minute of now, and the flush counter shows which requests got through the
 * whole chain.
 */
package com.norsato.web;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.DispatcherType;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class TernFilterTest {

  @Test
  public void stampsAuthorizesAndFlushes() throws Exception {
    AtomicInteger flushes = new AtomicInteger();
    TernFilter filter = new TernFilter();
    filter.setTimestampName("_t");
    filter.setCharsetEncoding("GBK");
    filter.setFlusher(flushes::incrementAndGet);
    // /forbid throws AuthorizeException, /login sets 401 itself and returns false, and every other
    // path passes.
    filter.setAuthorizer((request, response) -> {
      if (request.getRequestURI().startsWith("/forbid")) {
        throw new AuthorizeException("forbidden");
      } else if (request.getRequestURI().startsWith("/login")) {
        response.setStatus(401);
        return false;
      }
      return true;
    });

    ServletContextHandler context = new ServletContextHandler();
    context.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
    context.addServlet(new ServletHolder(new HttpServlet() {
      private static final long serialVersionUID = 1L;

      @Override
      protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The filter stores the time as a Long under the name given to setTimestampName; without
        // it the unboxing cast fails.
        long t = (Long) request.getAttribute("_t");
        response.getWriter().print(request.getCharacterEncoding() + " " + (Math.abs(System.currentTimeMillis() - t) < 60000L));
      }
    }), "/*");
    Server server = new Server();
    SelectChannelConnector connector = new SelectChannelConnector();
    connector.setHost("127.0.0.1");
    server.addConnector(connector);
    server.setHandler(context);
    server.start();
    try {
      String url = "http://127.0.0.1:" + connector.getLocalPort();
      assertEquals("GBK true", new Http(url + "/page", null).text());
      // The flusher has run once, for the one request that passed authorization.
      assertEquals(1, flushes.get());

      Http login = new Http(url + "/login", null);
      assertEquals(401, login.status);
      // A false answer from the authorizer keeps the status it set and an empty body, and a thrown
      // AuthorizeException becomes a 403; neither runs the flusher, so the count stays 1.
      assertEquals("", login.text());
      assertEquals(403, new Http(url + "/forbid", null).status);
      assertEquals(1, flushes.get());
    } finally {
      server.stop();
    }
  }
}
