/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern.ext;

import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleMapperSet implements MapperSet {
  protected final ConcurrentHashMap<Class<?>, Mapper<?>> m_Mappers = new ConcurrentHashMap<Class<?>, Mapper<?>>();

  public void regsiter(Mapper<?> mapper, Class<?> type) {
    m_Mappers.put(type, mapper);
  }

  public void regsiterAll(MapperSet mappers) {
    if (null != mappers) {
      for (Class<?> type : mappers.types()) {
        m_Mappers.put(type, mappers.getMapper(type));
      }
    }
  }

  public Mapper<?> getMapper(Class<?> type) {
    return m_Mappers.get(type);
  }

  public Collection<Class<?>> types() {
    return m_Mappers.keySet();
  }
}
