/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern.remote;

/** 服务的方法集 */
public interface Methods<C extends Caller> {
  Response execute(Request request, C caller);
}
