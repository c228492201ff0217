/*
 * Declares a single contract that turns a servlet request and response pair into an
 * AsyncHttpResponse.
 */
package com.norsato.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 异步处理Web服务接口
 */
public interface AsyncWeb {

    public AsyncHttpResponse getAsyncResponse(HttpServletRequest request, HttpServletResponse response);

}
