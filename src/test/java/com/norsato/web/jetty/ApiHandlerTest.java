/*
 * Mounts an ApiHandler with one servlet mapping in a plain Jetty server on a local port; the
 * mapped "/Hello" answers a request for /hello, so the path match ignores case, and any other path
 * gets a 404 with "Not Found".
 */
package com.norsato.web.jetty;

import static org.junit.Assert.*;

import com.norsato.web.Http;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.junit.Test;

public class ApiHandlerTest {

  @Test
  public void routesInsideAPlainJettyServer() throws Exception {
    Server server = new Server();
    SelectChannelConnector connector = new SelectChannelConnector();
    connector.setHost("127.0.0.1");
    server.addConnector(connector);
    ApiHandler handler = new ApiHandler();
    handler.setServlet(new ServletMapping("/Hello", ApiServerTest.HELLO));
    server.setHandler(handler);
    server.start();
    try {
      String url = "http://127.0.0.1:" + connector.getLocalPort();
      assertEquals("hello", new Http(url + "/hello", null).text());
      Http missing = new Http(url + "/other", null);
      assertEquals(404, missing.status);
      assertEquals("Not Found", missing.text());
    } finally {
      server.stop();
    }
  }
}
