/*
 * Supplies an AsyncHttpResponse that blocks the calling thread instead of truly detaching it.
 * suspend waits on the response's monitor for up to 30 seconds, and complete, called from another
 * thread, wakes it and flushes the buffer.
 */
package com.norsato.web;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class FauxAsyncWeb implements AsyncWeb {

    @Override
    public AsyncHttpResponse getAsyncResponse(
            HttpServletRequest request, HttpServletResponse response) {
        FauxResponse faux = new FauxResponse(response);
        return faux;
    }

    static class FauxResponse extends HttpServletResponseWrapper implements AsyncHttpResponse {

        public FauxResponse(HttpServletResponse response) {
            super(response);
        }

        public synchronized void complete() throws IOException {
            // Wakes a thread blocked in suspend; wait released the monitor, so this method can
            // enter while suspend is waiting.
            notifyAll();
            flushBuffer();
        }

        public synchronized void suspend() {
            try {
                // If complete ran before this call, the wait lasts the full 30 seconds; an
                // interrupt ends the wait early and is swallowed.
                wait(30000);
            } catch (InterruptedException e) {
            }
        }
    }

}
