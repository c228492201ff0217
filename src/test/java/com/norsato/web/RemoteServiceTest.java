/*
 * Runs the example's API servlet in an ApiServer on a free local port and drives it over HTTP with
 * hex-packed Request objects. Each test must set m_Server, through ApiServerExample.start or
 * serve, before any call, because call and post read the port from its first connector and the
 * @After method stops it. Replies are checked either as a raw HTTP status and headers or, through
 * unpack, as a Response read back with the same mapper set.
 */
package com.norsato.web;

import static org.junit.Assert.*;

import com.norsato.tern.MapperSet;
import com.norsato.tern.NameItem;
import com.norsato.tern.ext.SimpleMapperSet;
import com.norsato.tern.remote.Methods;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.RequestMapper;
import com.norsato.tern.remote.Response;
import com.norsato.tern.remote.ResponseMapper;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.Packer;
import com.norsato.tern.serialize.Unpacker;
import com.norsato.tern.storage.Entity;
import com.norsato.web.example.ApiServerExample;
import com.norsato.web.jetty.ApiServer;
import com.norsato.web.jetty.ServletMapping;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;

public class RemoteServiceTest {
  /**
   * One mapper set, shared by every test, packs requests and unpacks responses; the static block
   * registers both mappers before first use.
   */
  static final MapperSet MAPPERS = new SimpleMapperSet();
  static {
    MAPPERS.regsiter(new RequestMapper(MAPPERS), Request.class);
    MAPPERS.regsiter(new ResponseMapper(MAPPERS), Response.class);
  }

  ApiServer m_Server;

  @After
  public void stop() throws Exception {
    m_Server.stop();
  }

  /**
   * Packs the request as hex through the shared mappers; commit finishes the write before the
   * bytes are taken from the buffer.
   */
  Http call(Request call, String... headers) throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    Packer packer = Packer.getInstance(MAPPERS);
    packer.begin(new HexSerializer(body));
    packer.push(call);
    packer.commit();
    return post(body.toByteArray(), headers);
  }

  Http post(byte[] body, String... headers) throws Exception {
    // Port 0 at construction lets the system choose, so the URL takes the real port from the
    // started connector.
    return new Http("http://127.0.0.1:" + m_Server.getConnectors()[0].getLocalPort() + "/api", body, headers);
  }

  /**
   * Asserts a 200 and a hex content type first, so a refused call fails here and not inside the
   * unpacker.
   */
  static Response unpack(Http answer) throws IOException {
    assertEquals(200, answer.status);
    assertTrue(answer.header("Content-Type").startsWith("x-omni/hex"));
    Unpacker unpacker = Unpacker.getInstance(MAPPERS);
    unpacker.begin(new HexUnserializer(new ByteArrayInputStream(answer.body)));
    return (Response) unpacker.get();
  }

  /**
   * Builds the Z-KEY and Z-SIGN header pairs: the key is the current time in hex, a dash and the
   * account, and the sign is the MD5 of "pw", the key and "/api", the passcode the servers in
   * these tests are given.
   */
  static String[] signed(String account) throws Exception {
    String key = Long.toHexString(System.currentTimeMillis()) + "-" + account;
    return new String[] {"Z-KEY", key, "Z-SIGN", WebApiAuthTest.md5("pw" + key + "/api")};
  }

  void serve(Methods<? super WebCaller<WebApiAuth>> notauth, Methods<? super WebCaller<WebApiAuth>> auth) throws Exception {
    m_Server = new ApiServer(0, 8);
    m_Server.getConnectors()[0].setHost("127.0.0.1");
    m_Server.setServlet(new ServletMapping("/api", new ApiServerExample.Service(notauth, auth, "pw")));
  }

  @Test
  public void theExampleAnswersAnUnsignedAndASignedCall() throws Exception {
    m_Server = ApiServerExample.start(0, "pw");
    Response echo = unpack(call(new Request("1", "echo", new NameItem("text", "你好"))));
    assertEquals("1", echo.id);
    assertEquals(0, echo.status);
    assertEquals("你好", echo.result);
    assertEquals("alice", unpack(call(new Request("2", "whoami"), signed("alice"))).result);
    // An Expect: 100-continue header does not change the answer.
    assertEquals("你好", unpack(call(new Request("3", "echo", new NameItem("text", "你好")), "Expect", "100-continue")).result);
  }

  @Test
  public void badBodiesRefusedCallersAndUnsupportedMethods() throws Exception {
    m_Server = ApiServerExample.start(0, "pw");
    // An empty body and a body that does not unpack as hex are both answered 501 before any method
    // runs.
    assertEquals(501, post(new byte[0]).status);
    assertEquals(501, post("zz00".getBytes()).status);
    // An unsigned whoami gets 403; a signed call to an unknown method comes back as status 129
    // with a message naming the method.
    assertEquals(403, call(new Request("3", "whoami")).status);
    Response unsupported = unpack(call(new Request("4", "nothing"), signed("alice")));
    assertEquals(129, unsupported.status);
    assertEquals("不支持的操作：nothing", unsupported.result);
    m_Server.stop();

    // With no set of unauthenticated methods, even echo needs a signature, so the unsigned call is
    // 403.
    serve(null, ApiServerExample.AUTH_METHODS);
    assertEquals(403, call(new Request("5", "echo", new NameItem("text", "x"))).status);
  }

  @Test
  public void fauxAsyncWebAnswersAtOnce() throws Exception {
    m_Server = new ApiServer(0, 8);
    m_Server.getConnectors()[0].setHost("127.0.0.1");
    m_Server.setServlet(new ServletMapping("/api", new ApiServerExample.Service(ApiServerExample.NOT_AUTH_METHODS, ApiServerExample.AUTH_METHODS, "pw") {
      private static final long serialVersionUID = 1L;

      @Override
      protected WebCaller<WebApiAuth> getCaller(WebApiAuth auth, HttpServletRequest request, HttpServletResponse response) {
        return new WebCaller<WebApiAuth>(auth, request, new FauxAsyncWeb().getAsyncResponse(request, response), m_Mappers);
      }
    }));
    assertEquals("x", unpack(call(new Request("1", "echo", new NameItem("text", "x")))).result);
  }

  @Test
  public void specialAnswers() throws Exception {
    Entity entity = new Entity() {
      public String getType() { return "text/plain"; }
      public long length() { return 3; }
      public String getName() { return "dir/报告.txt"; }
      public void download(OutputStream out) throws IOException { out.write("abc".getBytes()); }
      public String getToken() { return "t"; }
      public Date getLastupdate() { return null; }
    };
    // One method set gives every special answer: a file entity, the statuses -28672, -32768 and
    // -24576 with the HTTP outcomes asserted below, and for any other method a STATUS_ASYNC reply
    // whose real result a thread hands to caller.onResult 200 ms later.
    Methods<WebCaller<WebApiAuth>> special = (call, caller) -> {
      switch (call.method) {
      case "file": return new Response(call.id, 0, entity);
      case "go": return new Response(call.id, -28672, "http://127.0.0.1/next");
      case "close": return new Response(call.id, -32768, null);
      case "z": return new Response(call.id, -24576, null);
      default:
        new Thread(() -> {
          try {
            Thread.sleep(200);
          } catch (InterruptedException e) {
          }
          caller.onResult("later-z".equals(call.method) ? new Response(call.id, -24576, null) : new Response(call.id, 0, "later " + call.method), call);
        }).start();
        return new Response(call.id, Response.STATUS_ASYNC, null);
      }
    };
    serve(special, special);

    Http file = call(new Request("1", "file"));
    assertEquals("abc", file.text());
    assertTrue(file.header("Content-Type").startsWith("text/plain"));
    assertEquals("3", file.header("Content-Length"));
    // The header bytes are taken as ISO-8859-1 and decoded as GBK, so the filename is sent
    // GBK-encoded and without the entity name's "dir/" part.
    assertEquals("attachment; filename=报告.txt", new String(file.header("Content-Disposition").getBytes("ISO-8859-1"), "GBK"));

    Http go = call(new Request("2", "go"));
    assertEquals(302, go.status);
    assertEquals("http://127.0.0.1/next", go.header("Location"));

    Http close = call(new Request("3", "close"));
    assertEquals(200, close.status);
    // Status -32768 gives a 200 with an empty body.
    assertEquals(0, close.body.length);

    // Status -24576 gives the plain text "Z", whether it is returned at once or later through
    // onResult.
    assertEquals("Z", call(new Request("4", "z")).text());

    // The HTTP reply waits for the delayed onResult, so the result arrives in the same exchange
    // 200 ms later.
    Response later = unpack(call(new Request("5", "async")));
    assertEquals("5", later.id);
    assertEquals("later async", later.result);
    assertEquals("Z", call(new Request("6", "later-z")).text());
  }
}
