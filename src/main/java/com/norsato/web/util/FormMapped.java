/*
 * Adapts a servlet request to the Mapped interface so GSetterMapper can move values between
 * request and object: reads come from request parameters, and writes go to request attributes. The
 * static helpers wrap the request in a FormMapped and get the mapper for the target class, and
 * fromParameters wraps any mapping failure in FormMappingException. Identity, metadata and
 * reference methods return null or an empty list, and child mappings throw.
 */
package com.norsato.web.util;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.ext.GSetterMapper;
import com.norsato.tern.util.Misc;

import java.util.Collection;
import java.util.Collections;

import javax.servlet.ServletRequest;

/** 表单映射 */
public class FormMapped implements Mapped {
  protected ServletRequest m_Request;
  
  public FormMapped(ServletRequest request) {
    m_Request = request;
  }
  
  public static <E> E toObject(ServletRequest request, E object) {
    return fromParameters(request, object);
  }
  
  /** 将HttpServletRequest对象转换成PO对象*/
  @SuppressWarnings("unchecked")
  public static <E> E fromParameters(ServletRequest request, E vo) {
    FormMapped mapped = new FormMapped(request);
    GSetterMapper<E> mapper = GSetterMapper.getInstance((Class<E>)vo.getClass());
    try {
      return mapper.fromMapped(mapped, vo);
    }catch(Exception e) {
      throw new FormMappingException(e);
    }
  }
  
  /** 将HttpServletRequest对象转换成PO对象*/
  public static <E> E fromParameters(ServletRequest request, Class<E> clazz) {
    FormMapped mapped = new FormMapped(request);
    GSetterMapper<E> mapper = GSetterMapper.getInstance(clazz);
    try {
      return mapper.fromMapped(mapped);
    }catch(Exception e) {
      throw new FormMappingException(e);
    }
  }
  
  public static void toAttributes(ServletRequest request, Object vo) {
    FormMapped mapped = new FormMapped(request);
    GSetterMapper<Object> mapper = GSetterMapper.getInstance(vo.getClass());
    // Unlike fromParameters, failures here are not wrapped and reach the caller as the mapper
    // throws them.
    mapper.toMapped(vo, mapped);
  }
  
  @Override public Mapped createChildMapped(Metadata metadata) {
    throw new UnsupportedException("此功能不支持");
  }
  
  public Variant get(String name) {
    String val = m_Request.getParameter(name);
    // A missing or empty parameter reads as null, so the mapper sees no value for that name.
    if (Misc.isEmpty(val)) {
      return null;
    }
    return Variant.valueOf(val);
  }
  
  public String getKey() {
    return null;
  }
  
  public Metadata getMetadata() {
    return null;
  }
  
  public String getName() {
    return null;
  }
  
  public Object getReference(String number) {
    return null;
  }
  
  public Mapped getUpper() {
    return null;
  }
  
  public String getVersion() {
    return null;
  }
  
  public Collection<Variant> properties() {
    return Collections.emptyList();
  }
  
  public Variant put(String name, Variant value) {
    // A null value, or one of type NULL, removes the attribute; otherwise its string form is
    // stored. The previous value is never returned.
    if (null == value || Metatype.NULL == value.getType()) {
      m_Request.removeAttribute(name);
    }else{
      m_Request.setAttribute(name, value.getString());
    }
    return null;
  }
  
  public String setReference(String number, Object object) {
    return null;
  }
}
