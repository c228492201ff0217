/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern.remote;

import com.norsato.tern.MapperSet;

/** 远程服务所需：两个方法集与映射器 */
public interface RemoteSupport {
  Methods<Caller> getNotAuthMethods();

  Methods<Caller> getAuthMethods();

  MapperSet getMappers();
}
