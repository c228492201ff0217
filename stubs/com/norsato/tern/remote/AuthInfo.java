/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern.remote;

/** 调用者的认证信息 */
public interface AuthInfo {
  boolean isAuth();
}
