/*
 * Servlet base for a remote-call endpoint. Each request's body is unpacked through the registered
 * mappers into a Request. The Request is dispatched to the not-authenticated or authenticated
 * Methods table, depending on the AuthInfo that a subclass derives from the HTTP request. The
 * result goes back through a Caller the subclass builds, either at once via onResult or, for async
 * results, via waitResult. Unreadable or empty bodies get 501, and unauthenticated callers get 403
 * when no open methods are set.
 */
package com.norsato.web;

import com.norsato.tern.MapperSet;
import com.norsato.tern.ext.SimpleMapperSet;
import com.norsato.tern.remote.AuthInfo;
import com.norsato.tern.remote.Caller;
import com.norsato.tern.remote.Methods;
import com.norsato.tern.remote.RemoteSupport;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.RequestMapper;
import com.norsato.tern.remote.Response;
import com.norsato.tern.remote.ResponseMapper;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.Unpacker;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.PushbackInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 远程Web服务基类
 */
public abstract class RemoteService<C extends Caller, A extends AuthInfo> extends HttpServlet {

    private static final long serialVersionUID = 1L;
    final static Logger _Logger = LoggerFactory.getLogger(RemoteService.class);
    /**
     * Read once at class load, so a later change of log level does not switch the debug line in
     * service on or off.
     */
    final static protected boolean _DebugEnabled = _Logger.isDebugEnabled();

    protected Methods<? super C> m_NotAuthMethods;
    protected Methods<? super C> m_AuthMethods;
    protected MapperSet m_Mappers;

    /**
     * Registers the Request and Response mappers before the service's own mappers, so the
     * service's set is added after them.
     */
    public RemoteService(RemoteSupport service) {
        m_NotAuthMethods = service.getNotAuthMethods();
        m_AuthMethods = service.getAuthMethods();
        m_Mappers = new SimpleMapperSet();
        m_Mappers.regsiter(new RequestMapper(m_Mappers), Request.class);
        m_Mappers.regsiter(new ResponseMapper(m_Mappers), Response.class);
        m_Mappers.regsiterAll(service.getMappers());
    }

    public RemoteService(Methods<? super C> notauth, Methods<? super C> auth, MapperSet mappers) {
        m_NotAuthMethods = notauth;
        m_AuthMethods = auth;

        if (null == mappers) {
            m_Mappers = new SimpleMapperSet();
            m_Mappers.regsiter(new RequestMapper(m_Mappers), Request.class);
            m_Mappers.regsiter(new ResponseMapper(m_Mappers), Response.class);
        } else {
            m_Mappers = mappers;
        }
    }

    public void setAuthMethods(Methods<? super C> authMethods) {
        m_AuthMethods = authMethods;
    }

    public void setNotAuthMethods(Methods<? super C> notAuthMethods) {
        m_NotAuthMethods = notAuthMethods;
    }

    /**
     * 增加映射器
     */
    public void addMappers(MapperSet mappers) {
        m_Mappers.regsiterAll(mappers);
    }

    protected abstract A getAuthInfo(HttpServletRequest request);

    protected abstract C getCaller(A auth, HttpServletRequest request, HttpServletResponse response);

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Auth info is resolved before the body is read, so it can only depend on headers, the URL
        // and other request state.
        A auth = getAuthInfo(request);

        Request call;
        try {
            // The encodings are set before readRequest opens the input stream.
            response.setCharacterEncoding("utf-8");
            request.setCharacterEncoding("utf-8");
            call = readRequest(request);
        } catch (Exception e) {
            _Logger.error(e.getMessage(), e);
            response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
            response.setContentType("text/html");
            response.getOutputStream().close();
            return;
        }
        // readRequest returns null for an empty body; this is logged with the client IP and
        // User-Agent and answered with 501.
        if (call == null) {
            _Logger.warn("无请求内容：" + WebApiAuth.getRealIp(request) + '\t' + Misc.toString(request.getHeader("User-Agent")));

            response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
            response.setContentType("text/html");
            response.getOutputStream().close();
            return;
        }
        if (_DebugEnabled) {
            _Logger.debug(call.toString() + ' ' + auth);
        }

        C caller = getCaller(auth, request, response);

        Response result;
        // Each caller that fails authentication is served only by m_NotAuthMethods.
        if (!auth.isAuth()) {
            // 未通过认证
            if (null == m_NotAuthMethods) {
                _Logger.warn("拒绝访问：" + auth);
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                response.setContentType("text/html");
                response.getOutputStream().close();
                return;
            }

            result = m_NotAuthMethods.execute(call, caller);
        } else {
            result = m_AuthMethods.execute(call, caller);
        }

        // A null result leaves the response to whatever the executed method or caller has already
        // done.
        if (result != null) {
            if (result.isAsync()) {
                // Async results are delivered later through the caller instead of onResult.
                caller.waitResult();
            } else {
                caller.onResult(result, call);
            }
        }
    }

    protected Request readRequest(HttpServletRequest request) throws IOException {
        // Wraps the body so its first byte can be peeked to detect an empty request.
        PushbackInputStream in = new PushbackInputStream(request.getInputStream());
        int ret = in.read();
        if (ret == -1) {
            return null;
        }
        // Pushes the peeked byte back, so the unserializer reads the body from its first byte.
        in.unread(ret);
        Unpacker unpacker = Unpacker.getInstance(m_Mappers);
        unpacker.begin(new HexUnserializer(in));

        // The body is expected to unpack to a Request; any other type fails the cast, and service
        // answers that with 501.
        Request req = (Request) unpacker.get();
        unpacker.commit();
        unpacker = null;

        in.close();

        return req;
    }
}
