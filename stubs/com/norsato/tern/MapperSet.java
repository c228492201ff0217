/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern;

import java.util.Collection;

/** 一个服务所知的映射器 */
public interface MapperSet {
  void regsiter(Mapper<?> mapper, Class<?> type);

  void regsiterAll(MapperSet mappers);

  /** 该类的映射器，没有时为null */
  Mapper<?> getMapper(Class<?> type);

  Collection<Class<?>> types();
}
