/*
 * Pairs a servlet response with a Jetty Continuation, so callers can suspend a request and later
 * complete it through AsyncHttpResponse; every other response call goes to the wrapped response.
 */
package com.norsato.web.jetty;

import com.norsato.web.AsyncHttpResponse;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.eclipse.jetty.continuation.Continuation;

/**
 * 将Jetty的异步回复包装为Ourlinc对象
 */
public class JettyAsyncResponse extends HttpServletResponseWrapper implements AsyncHttpResponse {
	protected final Continuation m_Continuation;
	
	/**
	 * @param response
	 * @param continuation
	 */
	public JettyAsyncResponse(HttpServletResponse response, Continuation continuation) {
		super(response);
		m_Continuation=continuation;
	}

	/* (non-Javadoc)
	 * @see com.norsato.web.AsyncHttpResponse#complete()
	 */
	@Override
	public void complete() throws IOException {
		m_Continuation.complete();
	}

	/* (non-Javadoc)
	 * @see com.norsato.web.AsyncHttpResponse#suspend()
	 */
	@Override
	public void suspend() {
		// A timeout of 0 means the suspended request never expires on its own and stays open until
		// complete is called.
		m_Continuation.setTimeout(0);
		m_Continuation.suspend();
	}
	
}
