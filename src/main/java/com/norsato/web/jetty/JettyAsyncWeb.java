/*
 * Jetty implementation of AsyncWeb: each call looks up the request's Continuation and wraps it,
 * together with the response, in a new JettyAsyncResponse.
 */
package com.norsato.web.jetty;

import com.norsato.web.AsyncHttpResponse;
import com.norsato.web.AsyncWeb;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationSupport;

public class JettyAsyncWeb implements AsyncWeb {

	@Override
	public AsyncHttpResponse getAsyncResponse(HttpServletRequest request, HttpServletResponse response) {
		final Continuation continuation=ContinuationSupport.getContinuation(request);
		return new JettyAsyncResponse(response,continuation);
	}
}
