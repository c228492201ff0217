/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern;

import com.norsato.tern.util.Misc;

import java.text.SimpleDateFormat;
import java.util.Date;

/** 带类型的标量：空、字符串、整数、长整数、浮点、布尔、日期 */
public class Variant {
  protected final Metatype m_Type;
  protected final Object m_Value;

  protected Variant(Metatype type, Object value) {
    m_Type = type;
    m_Value = value;
  }

  public static Variant valueOf(String value) {
    return valueOf((Object) value);
  }

  /** 没有哪种类型能持有该值时为null */
  public static Variant valueOf(Object value) {
    if (null == value) {
      return new Variant(Metatype.NULL, null);
    }
    Metatype type = typeOf(value.getClass());
    return (null == type) ? null : new Variant(type, value);
  }

  /** 能持有该类值的类型，没有时为null */
  public static Metatype typeOf(Class<?> type) {
    if (String.class == type) {
      return Metatype.STRING;
    } else if (Integer.class == type || int.class == type) {
      return Metatype.INTEGER;
    } else if (Long.class == type || long.class == type) {
      return Metatype.LONG;
    } else if (Double.class == type || double.class == type) {
      return Metatype.DOUBLE;
    } else if (Boolean.class == type || boolean.class == type) {
      return Metatype.BOOLEAN;
    } else if (Date.class.isAssignableFrom(type)) {
      return Metatype.DATE;
    }
    return null;
  }

  public Metatype getType() {
    return m_Type;
  }

  public Object getValue() {
    return m_Value;
  }

  public String getString() {
    if (m_Value instanceof Date) {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) m_Value);
    }
    return (null == m_Value) ? null : m_Value.toString();
  }

  /** 转换为该类的值 */
  public Object to(Class<?> type) {
    return as(typeOf(type));
  }

  /** 转换为该类型的值；文本不能转换时抛出 NumberFormatException */
  public Object as(Metatype type) {
    if (null == m_Value || m_Type == type) {
      return m_Value;
    }
    String s = getString().trim();
    switch (type) {
    case STRING:
      return getString();
    case INTEGER:
      return (m_Value instanceof Number) ? ((Number) m_Value).intValue() : Integer.valueOf(s);
    case LONG:
      return (m_Value instanceof Number) ? ((Number) m_Value).longValue() : Long.valueOf(s);
    case DOUBLE:
      return (m_Value instanceof Number) ? ((Number) m_Value).doubleValue() : Double.valueOf(s);
    case BOOLEAN:
      return "true".equalsIgnoreCase(s) || "1".equals(s);
    case DATE:
      return (m_Value instanceof Number) ? new Date(((Number) m_Value).longValue()) : Misc.parseDate(s);
    default:
      return null;
    }
  }
}
