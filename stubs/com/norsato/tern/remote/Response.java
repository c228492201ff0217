/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern.remote;

/** 一次调用的应答 */
public class Response {
  /** 结果稍后经由 Caller.onResult 给出 */
  public static final int STATUS_ASYNC = 0x7FFF;

  public final String id;
  public final int status;
  public final Object result;

  public Response(String id, int status, Object result) {
    this.id = id;
    this.status = status;
    this.result = result;
  }

  public boolean isAsync() {
    return STATUS_ASYNC == status;
  }
}
