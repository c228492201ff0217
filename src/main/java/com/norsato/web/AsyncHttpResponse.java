package com.norsato.web;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * 异步HttpResponse
 */
public interface AsyncHttpResponse extends HttpServletResponse {

    /**
     * 标记暂停连接。
     */
    void suspend();

    /**
     * 手动完成响应。
     */
    void complete() throws IOException;

}
