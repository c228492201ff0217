/*
 * Jetty web application context that can turn sessions off, makes some Jetty server classes
 * visible to the web application, and gives JSP pages prefix URLs for images, scripts and styles.
 * Each request first has its query encoding fixed. Then, if any prefix is set, a plain-HTTP
 * request for a .jsp target is wrapped so that the prefixes show up as request attributes.
 * Requests that a header marks as HTTPS are not wrapped, so pages see only the real attributes for
 * those names.
 */
package com.norsato.web.jetty;

import com.norsato.web.DetectCharsetRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class WebAppContext extends org.eclipse.jetty.webapp.WebAppContext {
	public static final String PURL_IMAGE = "_purl_image";
	public static final String PURL_JS = "_purl_js";
	public static final String PURL_CSS = "_purl_css";

	/**
	 * Prefix URLs that start out null; while all three are null, no request is wrapped.
	 */
	protected String m_PurlImage;
	protected String m_PurlJs;
	protected String m_PurlCss;

	public WebAppContext() {
		this(false);
	}

	/**
	 * @param sessionSupported
	 */
	public WebAppContext(boolean sessionSupported) {
		// Clearing or setting the SESSIONS bit in the inherited options decides whether this
		// context gets session handling.
		if (!sessionSupported)
			_options &= ~SESSIONS; 
		else _options |= SESSIONS;
		
		// "-" entries make these Jetty classes visible to the web application
		final String[] scs=getServerClasses();
		final ArrayList<String> serverClasses=new ArrayList<String>(scs.length +2);
		serverClasses.add("-org.eclipse.jetty.util.");
		serverClasses.add("-org.eclipse.jetty.server.");
		serverClasses.add("-org.eclipse.jetty.servlet.ServletContextHandler");
		serverClasses.add("-org.eclipse.jetty.servlet.ServletHolder");
		serverClasses.add("-org.eclipse.jetty.http.gzip.");
		serverClasses.addAll(Arrays.asList(scs));
		setServerClasses(serverClasses.toArray(new String[serverClasses.size()]));
	}

	/**
	 * @param prefixUrl
	 */
	public void setPurlImage(String prefixUrl) {
		m_PurlImage = prefixUrl;
	}

	/**
	 * @param prefixUrl
	 */
	public void setPurlJs(String prefixUrl) {
		m_PurlJs = prefixUrl;
	}

	/**
	 * @param prefixUrl
	 */
	public void setPurlCss(String prefixUrl) {
		m_PurlCss = prefixUrl;
	}

	/**
	 * @param request
	 * @return true if the request is marked as coming over HTTPS
	 */
	static final boolean isHttps(HttpServletRequest request) {
		// Only the exact header value "true" counts; a missing header or any other value, even
		// "TRUE", is treated as plain HTTP.
		return "true".equals(request.getHeader("x-zuoche-https"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jetty.servlet.ServletContextHandler#doHandle(java.lang.String
	 * , org.eclipse.jetty.server.Request,
	 * javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doHandle(String target, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// The query encoding is fixed first, so any wrapper added below sits on top of the fixed
		// request.
		request = DetectCharsetRequest.fixQueryEncoding(request);
		if (m_PurlImage != null || m_PurlJs != null || m_PurlCss != null) {
			// The instanceof check stops a request that is already wrapped from being wrapped
			// again.
			if (target != null && target.endsWith(".jsp")
					&& !(request instanceof RequestWrap) && !isHttps(request))
				request = new RequestWrap(request);
		}
		super.doHandle(target, baseRequest, request, response);
	}

	/**
	 * Being an inner class, it reads the context's prefix fields at each call rather than copies
	 * taken when the request was wrapped.
	 */
	class RequestWrap extends HttpServletRequestWrapper {

		/**
		 * @param request
		 */
		public RequestWrap(HttpServletRequest request) {
			super(request);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.servlet.http.HttpServletRequestWrapper#getAttribute(java
		 * .lang.String)
		 */
		@Override
		public Object getAttribute(String name) {
			// The three prefix names override any attribute of the same name on the wrapped
			// request, and return the field even when it is null; every other name passes through.
			if (PURL_IMAGE.equals(name))
				return m_PurlImage;
			else if (PURL_CSS.equals(name))
				return m_PurlCss;
			else if (PURL_JS.equals(name))
				return m_PurlJs;
			else
				return super.getAttribute(name);
		}

	}
}
