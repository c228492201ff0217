/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern.remote;

import java.io.IOException;

/** 远程调用者：接收调用的结果 */
public interface Caller {
  boolean onResult(Response response, Request request);

  /** 等待（异步的）结果 */
  void waitResult() throws IOException;
}
