/*
 * Holds one lower-cased URI, the servlet that serves it and an optional request log, which log
 * starts the first time it is used.
 */
package com.norsato.web.jetty;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;

/**
 * 将URI（小写）映射到Servlet，可带请求日志
 */
public class ServletMapping {
	public final String uri;
	public final Servlet servlet;
	protected final RequestLog m_RequestLog;

	/**
	 * @param uri
	 * @param servlet
	 */
	public ServletMapping(String uri, Servlet servlet) {
		this(uri, servlet, null);
	}

	/**
	 * @param uri
	 * @param servlet
	 * @param requestLog
	 */
	public ServletMapping(String uri, Servlet servlet, RequestLog requestLog) {
		// Lower-casing here means "/API" and "/api" produce the same mapping.
		this.uri = uri.toLowerCase();
		this.servlet = servlet;
		m_RequestLog = requestLog;
	}

	/**
	 * 把请求交给请求日志，没有日志时什么都不做
	 * @param request
	 * @param response
	 */
	public void log(Request request, Response response) {
		if (null == m_RequestLog)
			return;
		try {
			// Starting the log here spares callers from starting it themselves.
			if (!m_RequestLog.isStarted())
				m_RequestLog.start();
			m_RequestLog.log(request, response);
		} catch (Exception e) {
			// Failures are only logged as warnings, so a broken request log never stops a request
			// being handled.
			ApiServlets._Logger.warn(e.getMessage(), e);
		}
	}
}
