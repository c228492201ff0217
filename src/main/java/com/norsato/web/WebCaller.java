/*
 * Turns a remote-call Response into an HTTP servlet reply and coordinates it with a request thread
 * waiting for that reply. onResult picks one reply form from the status or result type: a single
 * 'Z' byte, a file download, a redirect, a 403, a bare close or a packed hex body. It then sets
 * the result flag and wakes any waiters. waitResult returns at once if a result is flagged,
 * suspends an AsyncHttpResponse so onResult completes it later, or otherwise blocks up to 30
 * seconds. m_State is the shared bit set, always changed under the instance lock.
 */
package com.norsato.web;

import com.norsato.tern.MapperSet;
import com.norsato.tern.remote.AuthInfo;
import com.norsato.tern.remote.Caller;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.Packer;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.ClosedChannelException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebCaller<A extends AuthInfo> implements Caller {
  final static Logger _Logger = LoggerFactory.getLogger(WebCaller.class);
  /**
   * Each state bit is set by OR and tested by masking, so the three combine independently in
   * m_State.
   */
  protected static final int STATE_RESULT = 0x0001;
  protected static final int STATE_SUSPEND = 0x0010;
  protected static final int STATE_RESPONSE = 0x0020;

  protected final HttpServletRequest m_Request;
  protected final HttpServletResponse m_Response;
  protected final A m_AuthInfo;
  protected final MapperSet m_Mappers;

  protected int m_State;

  public WebCaller(A authInfo, HttpServletRequest request, HttpServletResponse response, MapperSet mappers) {
    m_AuthInfo = authInfo;
    m_Request = request;
    m_Response = response;
    m_Mappers = mappers;
  }

  public A getAuthInfo() {
    return m_AuthInfo;
  }

  @Override
  public boolean onResult(Response response, Request request) {
    boolean ret = true;
    // For status -24576 the reply is the standard headers plus one 'Z' byte; nulling response
    // keeps every later branch from writing again.
    if (null != response && -24576 == response.status) {
      try {
        beginResponse();

        OutputStream out = m_Response.getOutputStream();
        out.write('Z');
        out.flush();
      } catch (Exception ex) {
        ret = false;
      }
      response = null;
    }

    if (null != response && response.result instanceof Entity) {
      // Entity Response
      try {
        Entity entity = (Entity) response.result;
        String mt = entity.getType();
        if (null == mt || mt.length() == 0) {
          mt = "application/octet-stream";
        }

        m_Response.setContentType(mt);
        m_Response.setContentLength((int) entity.length());
        // The filename's GBK bytes reach the header unchanged by being read back as ISO-8859-1,
        // which maps one byte to one char.
        m_Response.addHeader("Content-Disposition", new StringBuilder("attachment; filename=").
                append(new String(Misc.getFilename(entity.getName()).getBytes("GBK"), "ISO-8859-1")).toString());
        m_Response.setStatus(HttpServletResponse.SC_OK);

        //没有内容则不进行
        if (0 != entity.length()) {
          entity.download(m_Response.getOutputStream());
        }
      } catch (IOException e) {
        _Logger.warn(e.getMessage(), e);
        ret = false;
      }
      response = null;
    }

    // For status -28672 the result must be a String holding the redirect location.
    if (null != response && -28672 == response.status) {
      // Redirect Response
      try {
        m_Response.addHeader("Location", (String) response.result);
        m_Response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
        m_Response.getOutputStream().close();
      } catch (IOException e) {
        _Logger.warn(e.getMessage(), e);
        ret = false;
      }
      response = null;
    }

    // For status 129 an unauthenticated caller gets a 403 and nothing more; otherwise the response
    // is rebuilt with the same id and status and a message naming the method, and that is packed
    // below.
    if (null != response && 129 == response.status) {
      if (!getAuthInfo().isAuth()) {
        // 需要鉴权，但未通过
        _Logger.warn(new StringBuilder("非法操作：").append(request.method).toString());

        try {
          m_Response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } catch (IOException e) {
          _Logger.warn(e.getMessage(), e);
        }
        response = null;
      } else {
        _Logger.warn(new StringBuilder("不支持的操作：").append(request.method).toString());
        response = new Response(request.id, response.status, new StringBuilder("不支持的操作：").append(request.method).toString());
      }
    }

    boolean async = false;
    try {
      if (null != response) {
        // Status -32768 closes the output with no body; any other remaining status is packed by
        // writeResponse.
        if (-32768 == response.status) {
          m_Response.getOutputStream().close();
        } else {
          writeResponse(response);
        }
      }
    } catch (Exception ex) {
      ret = false;

      Throwable cause = ex.getCause();
      // Errors caused by a ClosedChannelException are not logged, but they still set status 500
      // and make the method return false.
      if (null == cause || !(cause instanceof ClosedChannelException)) {
        _Logger.warn(ex.getMessage(), ex);
      }

      m_Response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } finally {
      // 通知结果生成了
      synchronized (this) {
        // Set in finally, so a waiter sees the flag even when writing failed; notifyAll wakes a
        // thread blocked in the timed wait.
        m_State |= STATE_RESULT;
        this.notifyAll();

        // The suspend bit means waitResult returned without blocking, so this thread must complete
        // the async response itself.
        if (STATE_SUSPEND == (STATE_SUSPEND & m_State)) {
          async = true;
        }
      }
    }
    // complete runs outside the lock; if it fails, status 503 is set and false is returned
    // whatever ret was.
    if (async) {
      try {
        ((AsyncHttpResponse) m_Response).complete();
      } catch (IllegalStateException ex) {
        m_Response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        _Logger.warn(ex.getMessage(), ex);
        return false;
      } catch (IOException ex) {
        Throwable cause = ex.getCause();

        if (null == cause || !(cause instanceof ClosedChannelException)) {
          _Logger.warn(ex.getMessage(), ex);
        }

        m_Response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        return false;
      }
    }

    return ret;
  }

  public synchronized void resetResult() {
    // Only the result bit is cleared, so the caller can wait for another result while the suspend
    // and response bits stay set.
    m_State &= ~STATE_RESULT;
  }

  @Override
  public void waitResult() throws IOException {
    synchronized (this) {
      // Returning here avoids waiting for a notify that has already happened.
      if (STATE_RESULT == (STATE_RESULT & m_State)) {
        return;
      }

      if (m_Response instanceof AsyncHttpResponse) {
        ((AsyncHttpResponse) m_Response).suspend();
        m_State |= STATE_SUSPEND;
        return;
      }

      try {
        // Waiting releases the lock so onResult can enter; after 30 seconds it returns even
        // without a result, and an interrupt is only logged.
        this.wait(30000L);
      } catch (InterruptedException e) {
        RemoteService._Logger.error(Misc.printStackTrace(e));
      }
    }
  }

  protected void writeResponse(Response result) throws IOException {
    // Headers are reset even for a null result, which leaves an empty OK reply.
    beginResponse();

    if (null == result) {
      return;
    }

    OutputStream out = m_Response.getOutputStream();
    Packer packer = Packer.getInstance(m_Mappers);
    packer.begin(new HexSerializer(out));
    packer.push(result);
    packer.commit();

    out.close();
  }

  protected void beginResponse() {
    synchronized (this) {
      // The check and the set happen under the lock, so only the first call resets the buffer and
      // headers; later calls keep what was already written.
      if (STATE_RESPONSE == (STATE_RESPONSE & m_State)) {
        return; // 被上层响应了
      }

      m_State |= STATE_RESPONSE;
    }

    m_Response.resetBuffer();
    m_Response.setStatus(HttpServletResponse.SC_OK);
    m_Response.setHeader("Expires", "-1");
    m_Response.setHeader("Cache-Control", "private");
    m_Response.setContentType("x-omni/hex");
  }
}
