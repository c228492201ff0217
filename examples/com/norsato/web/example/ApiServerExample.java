/*
 * Runs a sample remote API server on the loopback interface with /api mapped to a Service, which
 * checks each request's signature against a passcode before any call is dispatched. Service hands
 * RemoteService two method tables, the first for calls without authentication and the second for
 * authenticated ones. The second table answers whoami from the signed account and passes every
 * other call to the first. main reads an optional port and passcode, builds the server through
 * start, then waits on it.
 */
package com.norsato.web.example;

import com.norsato.tern.remote.Methods;
import com.norsato.tern.remote.Response;
import com.norsato.web.RemoteService;
import com.norsato.web.WebApiAuth;
import com.norsato.web.WebCaller;
import com.norsato.web.jetty.ApiServer;
import com.norsato.web.jetty.JettyAsyncWeb;
import com.norsato.web.jetty.ServletMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 示例：在127.0.0.1上启动一个远程API服务，/api 接受十六进制打包的调用。
 * 参数：端口（默认8080）、签名口令（默认secret）。
 */
public class ApiServerExample {

    /** 远程服务：签名以口令校验，签名时间戳不得早于五分钟前 */
    public static class Service extends RemoteService<WebCaller<WebApiAuth>, WebApiAuth> {
        private static final long serialVersionUID = 1L;
        /**
         * Passcode used for every signature check, fixed when the service is built.
         */
        final String m_Passcode;

        public Service(Methods<? super WebCaller<WebApiAuth>> notauth, Methods<? super WebCaller<WebApiAuth>> auth, String passcode) {
            super(notauth, auth, null);
            m_Passcode = passcode;
        }

        @Override
        protected WebApiAuth getAuthInfo(HttpServletRequest request) {
            WebApiAuth auth = new WebApiAuth(request);
            // The cutoff is the current time minus 300000 ms, so at a clock of 1000000 ms a
            // request stamped before 700000 ms is too old.
            auth.verifySign(request.getRequestURI(), m_Passcode, System.currentTimeMillis() - 300000L);
            return auth;
        }

        @Override
        protected WebCaller<WebApiAuth> getCaller(WebApiAuth auth, HttpServletRequest request, HttpServletResponse response) {
            // Each call builds a new JettyAsyncWeb to get this request's async response, and
            // passes the inherited m_Mappers along.
            return new WebCaller<WebApiAuth>(auth, request, new JettyAsyncWeb().getAsyncResponse(request, response), m_Mappers);
        }
    }

    /** 未认证的方法：echo 答回它的参数 text；其它为不支持（129） */
    public static final Methods<WebCaller<WebApiAuth>> NOT_AUTH_METHODS = (call, caller) ->
            "echo".equals(call.method) ? new Response(call.id, 0, call.get("text")) : new Response(call.id, 129, null);

    /** 认证的方法：whoami 答回签名的帐号，另有 echo */
    public static final Methods<WebCaller<WebApiAuth>> AUTH_METHODS = (call, caller) ->
            "whoami".equals(call.method) ? new Response(call.id, 0, caller.getAuthInfo().getAccount()) : NOT_AUTH_METHODS.execute(call, caller);

    public static ApiServer start(int port, String passcode) throws Exception {
        ApiServer server = new ApiServer(port, 16);
        server.getConnectors()[0].setHost("127.0.0.1");
        server.setGzipEnabled(true);
        server.setServlet(new ServletMapping("/api", new Service(NOT_AUTH_METHODS, AUTH_METHODS, passcode)));
        return server;
    }

    public static void main(String[] args) throws Exception {
        // A non-numeric first argument makes parseInt throw NumberFormatException before any
        // server is built.
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "secret");
        // Blocks the main thread until the server stops.
        server.join();
    }
}
