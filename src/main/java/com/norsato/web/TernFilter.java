/*
 * Wraps every request: it stamps the start time as a request attribute, fills in a default
 * character encoding, asks the configured UriAuthorizer whether the request may proceed, then runs
 * the rest of the chain, calls the Flusher and warns if the request took over a second. Setters
 * configure the fields and are read on every call, so they must be set before requests arrive.
 * destroy clears the context, flusher and authorizer, after which requests skip authorization and
 * flushing.
 */
package com.norsato.web;

import com.norsato.tern.util.Flusher;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TernFilter implements Filter {
  final static Logger _Logger = LoggerFactory.getLogger(TernFilter.class);
  /**
   * Both log levels are read once when the class loads, so level changes made at runtime are not
   * seen by this filter.
   */
  final static boolean _WarnEnabled = _Logger.isWarnEnabled();
  final static boolean _DebugEnabled = _Logger.isDebugEnabled();

  protected ServletContext m_ServletContext;
  protected String m_Encoding;
  protected Flusher m_Flusher;
  protected UriAuthorizer m_Authorizer;
  protected String m_TimestampName;

  public void setFlusher(Flusher flusher) {
    this.m_Flusher = flusher;
  }

  public void setAuthorizer(UriAuthorizer authorizer) {
    this.m_Authorizer = authorizer;
  }

  public void setCharsetEncoding(String charset) {
    this.m_Encoding = charset;
  }

  public void setTimestampName(String timestampName) {
    this.m_TimestampName = timestampName;
  }

  @Override
  public void init(FilterConfig config) throws ServletException {
    this.m_ServletContext = config.getServletContext();
  }

  @Override
  public void destroy() {
    this.m_ServletContext = null;
    this.m_Flusher = null;
    this.m_Authorizer = null;
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain nextFilter)
          throws ServletException, IOException {
    // The start time is taken before authorization, so both the attribute and the slow-request
    // timing include the authorizer's cost.
    long t = System.currentTimeMillis();

    // The time is stored as a boxed Long; a null or empty name skips the attribute.
    if (null != m_TimestampName && m_TimestampName.length() > 0) {
      request.setAttribute(m_TimestampName, t);
    }

    // The default applies only when the client sent no encoding, and it must run before anything
    // downstream reads parameters.
    if (null != m_Encoding && m_Encoding.length() > 0 && null == request.getCharacterEncoding()) {
      request.setCharacterEncoding(m_Encoding);
    }

    // With no authorizer set, every request goes straight to the chain.
    if (null != m_Authorizer) {
      try {
        if (!m_Authorizer.auth((HttpServletRequest) request, (HttpServletResponse) response)) {
          if (_DebugEnabled) {
            HttpServletRequest req = (HttpServletRequest) request;
            String q = req.getQueryString(), url;

            if (null != q && q.length() > 0) {
              url = new StringBuilder(String.valueOf(req.getRequestURI())).append('?').append(q).toString();
            } else {
              url = req.getRequestURI();
            }
            _Logger.debug(new StringBuilder("Unauthorized ").append(url).toString());
          }
          // On a false return this filter writes nothing, so any response body or status is left
          // to the authorizer.
          return;
        }
      } catch (AuthorizeException e) {
        // Unlike a false return, an AuthorizeException makes this filter send a 403 itself.
        if (_DebugEnabled) {
          HttpServletRequest req = (HttpServletRequest) request;
          String q = req.getQueryString(), url;

          if (null != q && q.length() > 0) {
            url = new StringBuilder(String.valueOf(req.getRequestURI())).append('?').append(q).toString();
          } else {
            url = req.getRequestURI();
          }
          _Logger.debug(new StringBuilder("Denied ").append(url).toString(), e);
        }
        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }
    }

    // The chain runs only once authorization has passed or been skipped.
    nextFilter.doFilter(request, response);

    // If the chain throws, the exception propagates, so neither the flush nor the timing check
    // below runs.
    if (null != m_Flusher) {
      m_Flusher.flush();
    }

    if (_WarnEnabled) {
      t = System.currentTimeMillis() - t;
      // Only times strictly over 1000 ms are logged: 1000 ms is not, 1001 ms is.
      if (t > 1000L) {
        HttpServletRequest req = (HttpServletRequest) request;
        String q = req.getQueryString(), url;

        // The query is appended only when non-empty, giving for example "/a?x=1"; otherwise only
        // the URI is logged.
        if (null != q && q.length() > 0) {
          url = new StringBuilder(String.valueOf(req.getRequestURI())).append('?').append(q).toString();
        } else {
          url = req.getRequestURI();
        }

        _Logger.warn(new StringBuilder("Use up too much ").append(t).append("(ms) => ").append(url).toString());
      }
    }
  }
}
