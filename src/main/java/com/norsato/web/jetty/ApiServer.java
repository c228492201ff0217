/*
 * Jetty Server that routes each request first to its own ApiServlets dispatcher, then to any
 * regular Jetty handler, and otherwise to a plain 404 page. Setting the servlet mapping also
 * starts the server. setAutoRestart can schedule a timer task that restarts the server by stopping
 * and starting the same instance. The timer is one daemon thread shared by every instance, and
 * setAutoRestart and destroy share the restart task field.
 */
package com.norsato.web.jetty;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiServer extends Server {
	static final Logger _Logger = LoggerFactory.getLogger(ApiServer.class);
	/**
	 * A daemon timer does not keep the JVM alive, and one thread runs the restart tasks of all
	 * instances in turn.
	 */
	static final Timer _Timer = new Timer("ApiServer", true);

	final ApiServlets m_ApiServlets;
	final SelectChannelConnector m_Connector;
	/**
	 * Holds the current auto-restart task, or null when none is scheduled.
	 */
	TimerTask m_RestartTask;

	public ApiServer() {
		m_ApiServlets = new ApiServlets();
		// This constructor creates no connector, so setAcceptors must not be called on this
		// instance, and toString ends in "null".
		m_Connector = null;
	}

	/**
	 * @param port
	 * @param threadPool
	 */
	public ApiServer(int port, ThreadPool threadPool) {
		super();
		m_Connector = new SelectChannelConnector();
		m_Connector.setPort(port);
		// Idle connections close after 20000 ms, or after 60000 ms once the connector holds 1000
		// connections and counts as low on resources.
		m_Connector.setMaxIdleTime(20000);
		// One acceptor thread and a backlog of at most 10 pending connections.
		m_Connector.setAcceptors(1);
		m_Connector.setAcceptQueueSize(10);
		m_Connector.setStatsOn(false);
		m_Connector.setLowResourcesConnections(1000);
		m_Connector.setLowResourcesMaxIdleTime(60000);
		addConnector(m_Connector);
		setThreadPool(threadPool);
        setSendServerVersion(false);
        m_ApiServlets = new ApiServlets();
	}

	/**
	 * @param port
	 * @param maxThreads
	 */
	public ApiServer(int port, int maxThreads) {
		this(port, new QueuedThreadPool());
		// The cast holds because the chained constructor has just installed a QueuedThreadPool;
		// threads above the minimum of 2 are released after 300000 ms (5 minutes) idle.
		final QueuedThreadPool tp=(QueuedThreadPool)getThreadPool();
		tp.setMinThreads(2);
		tp.setMaxThreads(maxThreads);
		tp.setDetailedDump(false);
		tp.setMaxIdleTimeMs(300000);
	}

	/**
	 * @param n
	 */
	public void setAcceptors(int n) {
		m_Connector.setAcceptors(n);
	}

	/**
	 * @param servlet
	 * @throws Exception
	 */
	public void setServlet(ServletMapping servlet) throws Exception {
		m_ApiServlets.setServlet(servlet);
		// Each call starts the server, so the mapping is in place before requests are accepted.
		start();
	}

	/**
	 * @param servlets
	 * @throws Exception
	 */
	public void setServlets(List<ServletMapping> servlets) throws Exception {
		m_ApiServlets.setServlets(servlets);
		start();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return new StringBuilder(getClass().getName()).append('@').append(Integer.toHexString(hashCode())).append('/').append(m_Connector).toString();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jetty.server.Server#destroy()
	 */
	@Override
	public void destroy() {
		// Cancelling the task keeps the timer from calling restart on a destroyed server.
		super.destroy();
		final TimerTask t=m_RestartTask;
		if (null!=t) {
			t.cancel();
			m_RestartTask=null;
		}
	}

	/**
	 * @throws Exception
	 */
	public void restart() throws Exception {
		// Stops and starts the same instance, so it reuses the same connector, thread pool and
		// servlet mapping.
		stop();
		start();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jetty.server.Server#doStop()
	 */
	@Override
	protected void doStop() throws Exception {
		super.doStop();
		_Logger.info(new StringBuilder("\u5df2\u505c\u6b62\uff1a").append(this).toString());
	}
	
	/**
	 * 以给定的分钟周期重新启动API服务
	 * @param minutes
	 */
	public synchronized void setAutoRestart(int minutes) {
		// Cancelling the previous task first leaves at most one restart schedule per server.
		if (null!=m_RestartTask) {
			m_RestartTask.cancel();
			m_RestartTask=null;
		}
		m_RestartTask=new TimerTask() {
			@Override
			public void run() {
				_Logger.info(new StringBuilder("\u91cd\u542fAPI\u670d\u52a1\uff1a").append(ApiServer.this).toString());
				try {
					restart();
				} catch (Exception e) {
					_Logger.error(new StringBuilder("\u91cd\u542fAPI\u670d\u52a1\u51fa\u9519\uff1a").append(ApiServer.this).toString(), e);
				}
			}			
		};
		// Example: minutes=30 gives 60000*30 = 1800000 ms, used both as the first delay and as the
		// period, so the first restart comes 30 minutes after this call. The long multiplier keeps
		// large minute counts from overflowing int. Timer.schedule throws IllegalArgumentException
		// when minutes is zero or negative.
		final long interval=60000L*minutes;
		_Timer.schedule(m_RestartTask, interval, interval);
		_Logger.info(new StringBuilder("\u8bbe\u7f6e\u4ee5").append(minutes).append("\u5206\u949f\u5468\u671f\u5730\u91cd\u542fAPI\u670d\u52a1").toString());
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
		// Requests that arrive while the server is stopped, for example during a restart, get no
		// response here.
		if (!isStarted())
			return;
		
		if (m_ApiServlets.handle(target, baseRequest, request, response))
			return;
				
		// _handler is the handler set on this Server in the usual Jetty way; it is reached only
		// when the dispatcher declines the request.
		if (_handler!=null)
			_handler.handle(target,baseRequest,request,response);
        else {
	        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
	        response.setCharacterEncoding("utf-8");
	        response.setContentType("text/html");
	        PrintWriter out=response.getWriter();
	        out.print("Not Found");
	        out.close();
        }
	}

}
