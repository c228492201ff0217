/*
 * Jetty handler that offers each request to its own ApiServlets dispatcher first, and answers with
 * a plain 404 "Not Found" page when the dispatcher does not take it. The servlet mapping and gzip
 * setters only pass their values on to that dispatcher, so the dispatcher holds all of this
 * handler's state.
 */
package com.norsato.web.jetty;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class ApiHandler extends AbstractHandler {
	/**
	 * Only this dispatcher decides which targets are served; any target it declines gets the 404
	 * below.
	 */
	final ApiServlets m_ApiServlets = new ApiServlets();

	public ApiHandler() {
	}
	/**
	 * @param servlets
	 * @throws Exception
	 */
	public void setServlets(List<ServletMapping> servlets) throws Exception {
		m_ApiServlets.setServlets(servlets);
	}
	/**
	 * @param servlet
	 * @throws Exception
	 */
	public void setServlet(ServletMapping servlet) throws Exception {
		m_ApiServlets.setServlet(servlet);
	}
	/**
	 * @see ApiServlets#setGzipEnabled(boolean)
	 */
	public void setGzipEnabled(boolean gzip) {
		m_ApiServlets.setGzipEnabled(gzip);
	}
	/**
	 * @see ApiServlets#setGzipMinSize(int)
	 */
	public void setGzipMinSize(int gzipMinSize) {
		m_ApiServlets.setGzipMinSize(gzipMinSize);
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jetty.server.handler.AbstractHandler#handle(java.lang.String, org.eclipse.jetty.server.Request, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void handle(String target, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// A true result means the dispatcher took the request, so nothing more may be written to
		// the response.
		if (m_ApiServlets.handle(target, baseRequest, request, response))
			return;
				
        // Status, encoding and content type are set before getWriter so that the writer uses
        // UTF-8.
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        response.setCharacterEncoding("utf-8");
        response.setContentType("text/html");
        PrintWriter out=response.getWriter();
        out.print("Not Found");
        // Closing the writer flushes the body and commits the response.
        out.close();
	}

}
