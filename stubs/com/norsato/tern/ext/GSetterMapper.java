/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Variant;
import com.norsato.tern.exception.MappingException;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** 经由公共的 getX/isX 与 setX 方法反射地映射对象 */
public class GSetterMapper<E> implements Mapper<E> {
  protected final Class<? extends E> m_Type;

  protected GSetterMapper(Class<? extends E> type) {
    m_Type = type;
  }

  public static <E> GSetterMapper<E> getInstance(Class<? extends E> type) {
    return new GSetterMapper<E>(type);
  }

  /** 属性名；不是该形式的方法时为null */
  static String property(Method m, String prefix, int params) {
    String n = m.getName();
    if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != params
        || !n.startsWith(prefix) || n.length() == prefix.length() || "getClass".equals(n)) {
      return null;
    }
    return Introspector.decapitalize(n.substring(prefix.length()));
  }

  @SuppressWarnings("unchecked")
  public void toMapped(E object, Mapped mapped) {
    try {
      for (Method m : m_Type.getMethods()) {
        String name = property(m, "get", 0);
        if (null == name && boolean.class == m.getReturnType()) {
          name = property(m, "is", 0);
        }
        if (null == name) {
          continue;
        }
        Object value = m.invoke(object);
        Variant v = Variant.valueOf(value);
        if (null != v) {
          mapped.put(name, v);
        } else {
          Mapped child = mapped.createChildMapped(new Metadata(name, value.getClass().getName()));
          getInstance((Class<Object>) value.getClass()).toMapped(value, child);
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new MappingException(e);
    }
  }

  public E fromMapped(Mapped mapped) {
    try {
      return fromMapped(mapped, m_Type.newInstance());
    } catch (ReflectiveOperationException e) {
      throw new MappingException(e);
    }
  }

  /** 不在 mapped 中的属性保持原值 */
  public E fromMapped(Mapped mapped, E object) {
    try {
      for (Method m : m_Type.getMethods()) {
        String name = property(m, "set", 1);
        if (null == name) {
          continue;
        }
        Class<?> type = m.getParameterTypes()[0];
        if (null != Variant.typeOf(type)) {
          Variant v = mapped.get(name);
          if (null != v) {
            m.invoke(object, v.to(type));
          }
        } else {
          Mapped child = mapped.createChildMapped(new Metadata(name, type.getName()));
          if (null != child) {
            m.invoke(object, getInstance(type).fromMapped(child));
          }
        }
      }
      return object;
    } catch (ReflectiveOperationException e) {
      throw new MappingException(e);
    }
  }
}
