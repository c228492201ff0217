/*
 * Dispatches requests to registered servlets by looking up the lower-cased target among mappings
 * kept ordered by uri through _MappingComparator, optionally routing output through a
 * gzip-compressing response wrapper. handle finds the mapping and marks the Jetty request handled.
 * It then services either through a wrapper built by createWrappedResponse and configured from the
 * gzip settings, or directly, and logs in a finally block. When a continuation is suspended with a
 * wrapped response, finishing the compressed stream is deferred to a listener that runs on
 * completion.
 */
package com.norsato.web.jetty;

import com.norsato.tern.index.array.ArrayMap;
import com.norsato.tern.util.ComparatorExt;

import java.io.IOException;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationListener;
import org.eclipse.jetty.continuation.ContinuationSupport;
import org.eclipse.jetty.http.gzip.AbstractCompressedStream;
import org.eclipse.jetty.http.gzip.CompressedResponseWrapper;
import org.eclipse.jetty.server.DispatcherType;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiServlets {
	static final Logger _Logger = LoggerFactory.getLogger(ApiServlets.class);

	/**
	 * gzip compression
	 */
	public static final String GZIP = "gzip";

	/**
	 * deflate compression
	 */
	public static final String DEFLATE = "deflate";

	final ArrayMap<String, ServletMapping> m_Servlets;
	boolean m_GzipEnabled = false;
	/**
	 * Default threshold in bytes applied by configureWrappedResponse; zero or a negative value
	 * leaves the wrapper's own buffer and minimum sizes untouched.
	 */
	int m_GzipMinSize = 1024;

	public ApiServlets() {
		m_Servlets = new ArrayMap<String, ServletMapping>(
				_MappingComparator, 4);
	}

	/**
	 * @param servlet
	 * @throws Exception
	 */
	public void setServlet(ServletMapping servlet) throws Exception {
		m_Servlets.put(servlet.uri, servlet);
	}

	/**
	 * @param servlets
	 * @throws Exception
	 */
	public void setServlets(List<ServletMapping> servlets) throws Exception {
		for (ServletMapping servlet : servlets)
			m_Servlets.put(servlet.uri,servlet);
	}

	/**
	 * Set if this handler will support the GZIP encoding
	 * 
	 * @param enabled
	 *            true if response are GZIP encoded
	 */
	public void setGzipEnabled(boolean enabled) {
		m_GzipEnabled = enabled;
	}

	/**
	 * Set the minimum response size to GzIP
	 * 
	 * @param minGzipSize
	 *            minimum size
	 */
	public void setGzipMinSize(int minGzipSize) {
		m_GzipMinSize = minGzipSize;
	}

	/**
	 * @param target
	 * @param baseRequest
	 * @param request
	 * @param response
	 * @return true if a mapped servlet handled the request
	 * @throws IOException
	 * @throws ServletException
	 */
	public boolean handle(String target, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// A null target becomes the empty key; lookup uses the lower-cased target, so only
		// mappings whose uri is stored in lower case can match.
		final String uri=target==null?"":target.toLowerCase();
		final ServletMapping servlet=m_Servlets.get(uri);
		if (null==servlet)
			return false;
		// Marked handled before servicing so that Jetty treats the request as consumed even if the
		// servlet throws.
		baseRequest.setHandled(true);
		try {
			// Are we eligable to be compressed?
			if (m_GzipEnabled) {
				// Tell caches that the response varies by the
				// accept encoding(s)
				response.setHeader("Vary",
						"Accept-Encoding");

				// Yields GZIP or null; null or a HEAD request falls through to uncompressed
				// servicing below.
				final String compressionType = selectCompression(request
						.getHeader("accept-encoding"));

				// Are we eligable to be compressed?
				if (compressionType != null
						&& !"HEAD"
								.equalsIgnoreCase(request.getMethod()))
					if (!response.containsHeader("Content-Encoding")) {
						// Set to false only after service returns, which lets the failure path
						// tell an error apart from normal completion.
						boolean exceptional = true;
						final CompressedResponseWrapper wrappedResponse = createWrappedResponse(
								request, response, compressionType);

						try {
							servlet.servlet.service(request, wrappedResponse);
							exceptional = false;
						} catch (final Throwable e){
							// On failure, a suspended continuation with a wrapped response defers
							// finishing to the listener. Otherwise, if nothing was committed yet,
							// buffered compressed bytes are dropped and compression is switched
							// off so an error response goes out plain; else the stream is
							// finished. The error is then rethrown.
							final Continuation continuation = ContinuationSupport
							.getContinuation(request);
							if (continuation.isSuspended()
									&& continuation.isResponseWrapped()) {
								continuation
										.addContinuationListener(new ContinuationListenerWaitingForWrappedResponseToFinish(
												wrappedResponse));
							} else if (exceptional
									&& !response.isCommitted()) {
								wrappedResponse.resetBuffer();
								wrappedResponse.noCompression();
							} else {
								wrappedResponse.finish();
							}
							throw e;
						}

						// Normal completion: finish writes out the remaining compressed data
						// unless the request is suspended, in which case the listener finishes it
						// later.
						final Continuation continuation = ContinuationSupport
								.getContinuation(request);
						if (continuation.isSuspended()
								&& continuation.isResponseWrapped()) {
							continuation
									.addContinuationListener(new ContinuationListenerWaitingForWrappedResponseToFinish(
											wrappedResponse));
						} else if (exceptional
								&& !response.isCommitted()) {
							wrappedResponse.resetBuffer();
							wrappedResponse.noCompression();
						} else {
							wrappedResponse.finish();
						}
						// Returning here skips the uncompressed service call, but the finally
						// block still logs.
						return true;
					}
			}
			servlet.servlet.service(request, response);
		}finally{
			// Logging only on REQUEST dispatches keeps forwards and includes from being logged
			// again. The cast requires the response to be Jetty's Response.
			if (DispatcherType.REQUEST.equals(baseRequest
					.getDispatcherType()))
				servlet.log(baseRequest,
						(Response) response);
		}
		return true;
	}

	/**
	 * @param wrappedResponse
	 */
	protected void configureWrappedResponse(
			CompressedResponseWrapper wrappedResponse) {
		// Example: with a minimum of 1024 and a wrapper buffer of 512, the buffer is raised to
		// 1024. This lets a response smaller than the threshold be fully buffered before deciding
		// whether to compress.
		if (m_GzipMinSize > 0) {
			if (m_GzipMinSize > wrappedResponse.getBufferSize()) {
				wrappedResponse.setBufferSize(m_GzipMinSize);
			}
			wrappedResponse.setMinCompressSize(m_GzipMinSize);
		}
	}

	/**
	 * @param request
	 * @param response
	 * @param compressionType
	 * @return the compressing response wrapper
	 */
	protected CompressedResponseWrapper createWrappedResponse(
			final HttpServletRequest request, HttpServletResponse response,
			final String compressionType) {
		CompressedResponseWrapper wrappedResponse = null;
		// Only gzip is built; selectCompression returns nothing else, but any other type passed
		// here throws.
		if (compressionType.equals(GZIP)) {
			wrappedResponse = new CompressedResponseWrapper(request, response) {
				@Override
				protected AbstractCompressedStream newCompressedStream(
						HttpServletRequest request,
						HttpServletResponse response, long contentLength,
						int bufferSize, int minCompressSize)
						throws IOException {
					return new AbstractCompressedStream(compressionType,
							request, response, contentLength, bufferSize,
							minCompressSize) {
						@Override
						protected DeflaterOutputStream createStream()
								throws IOException {
							// Wraps the underlying response stream with the stream's configured
							// buffer size; _response and _bufferSize are fields of
							// AbstractCompressedStream.
							return new GZIPOutputStream(
									_response.getOutputStream(), _bufferSize);
						}
					};
				}
			};
			configureWrappedResponse(wrappedResponse);

		} else
			throw new IllegalStateException(compressionType
					+ " not supported");

		return wrappedResponse;
	}

	/**
	 * @param encodingHeader
	 * @return the selected compression type, or null
	 */
	private String selectCompression(String encodingHeader) {
		String compression = null;

		if (encodingHeader != null) {
			// Parse the list of accept-encoding values
			int idx = 0;
			// Walks comma-separated tokens; for example, "deflate, gzip;q=0.5" gives "deflate"
			// (idx 7), then begin 8 gives " gzip;q=0.5", which contains gzip. Matching is by
			// substring, so parameters and prefixes do not prevent a match.
			for (int begin = 0; begin < encodingHeader.length(); begin = idx + 1) {
				idx = encodingHeader.indexOf(',', begin);
				if (idx < 0)
					idx = encodingHeader.length();

				final String encoding = encodingHeader.substring(begin, idx)
						.toLowerCase();
				// We will use an existing compression type if found
				if (encoding.contains(GZIP)) {
					compression = GZIP;
					break;
				}
			}
		}

		return compression;
	}

	/**
	 * Holds the wrapper of a suspended request so the compressed output can be completed once the
	 * continuation ends.
	 */
	private class ContinuationListenerWaitingForWrappedResponseToFinish
			implements ContinuationListener {
		private CompressedResponseWrapper wrappedResponse;

		/**
		 * @param wrappedResponse
		 */
		public ContinuationListenerWaitingForWrappedResponseToFinish(
				CompressedResponseWrapper wrappedResponse) {
			this.wrappedResponse = wrappedResponse;
		}

		@Override
		public void onTimeout(Continuation continuation) {
			// nothing to do
		}

		@Override
		public void onComplete(Continuation continuation) {
			try {
				// Called back outside the servlet's call stack, so an IOException can only be
				// logged here.
				wrappedResponse.finish();
			} catch (IOException e) {
				ApiServlets._Logger.warn(e.getMessage(), e);
			}
		}
	}

	/**
	 * Orders mappings by case-sensitive String order of uri; compareTo compares a stored mapping
	 * directly against a bare uri key.
	 */
	public static final ComparatorExt<ServletMapping, String> _MappingComparator = new ComparatorExt<ServletMapping, String>() {
		public int compareTo(final ServletMapping element, final String key) {
			return element.uri.compareTo(key);
		}

		@Override
		public int compare(ServletMapping o1, ServletMapping o2) {
			return o1.uri.compareTo(o2.uri);
		}
	};

}
