/*
 * Fills ${name} placeholders in a text template from a map. The template is scanned once at
 * construction to record each placeholder's name and the position of its '$'. process then copies
 * the text between the recorded placeholders and puts in each mapped value.
 */
package com.norsato.web.util;

import com.norsato.tern.util.Misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 通用文本模板处理：变量采用“${name}”的形式。
 */
public class ContentTemplate {
  /** 文本模板 */
  final String m_Template;
  
  List<Variant> m_Variants;
  
  static class Variant {
    public Variant(String n, int p) {
      name = n; pos = p;
    }
    
    /** 变量名称 */
    public final String name;
    
    /** 模板中的位置 */
    public final int pos;
  }
  
  public ContentTemplate(File file) throws IOException {
    FileInputStream in = new FileInputStream(file);
    byte[] bs = new byte[(int)file.length()];
    if (in.read(bs) != bs.length) {
      in.close();
      throw new IOException("怎会读取的内容量与文件长度不符？"+file.length());
    }
    in.close();
    // Bytes EF BB BF are the UTF-8 byte order mark, dropped so it does not start the text.
    if (bs.length > 2 && -17 == bs[0] && -69 == bs[1] && -65 == bs[2]) {
      // UTF8 BOM
      m_Template = new String(bs, 3, bs.length-3, "utf-8");
    }else{
      m_Template = new String(bs, "utf-8");
    }
    prebuilt();
  }
  
  public ContentTemplate(String template) {
    m_Template = template;
    prebuilt();
  }
  
  private void prebuilt() {
    m_Variants = new ArrayList<Variant>();
    for (int i=0;;) {
      int p = m_Template.indexOf('$', i);
      if (-1 == p) {
        break;
      }
      i = p;
      ++i;
      // A '$' not followed by '{', or a '{' with no later '}', stays plain text; names over 20
      // chars are logged and also stay as text.
      if (i < m_Template.length() && '{' == m_Template.charAt(i)) {
        i++; int q = m_Template.indexOf('}', i);
        if (-1 != q) {
          if (q-i > 20) {
            Misc._Logger.warn("模版中有超过20个字符的变量名，还是调整下吧："+m_Template.substring(i, q));
          }else{
            Variant v = new Variant(m_Template.substring(i, q), p);
            m_Variants.add(v);
          }
          i = q;
        }
      }
      ++i;
    }
  }
  
  public String process(Map<String,String> data) {
    // With no placeholders or no data the template comes back unchanged, placeholders included.
    if (0 == m_Variants.size() || null == data || 0 == data.size()) {
      return m_Template;
    }
    StringBuilder sb = new StringBuilder();
    int i = 0;
    for (Variant v : m_Variants) {
      if (v.pos > i) {
        sb.append(m_Template.substring(i, v.pos));
      }
      String val = data.get(v.name);
      // A missing or empty value removes the placeholder from the output.
      if (null != val && val.length() > 0) {
        sb.append(val);
      }
      // 跳过“${”、变量名与“}”
      i = v.pos+v.name.length()+3;
    }
    // The rest after the last placeholder is copied; in "Hi ${who}!" the '$' is at 3 and the name
    // has 3 chars, so copying resumes at 3+3+3=9, the '!'.
    if (i < m_Template.length()) {
      sb.append(m_Template.substring(i));      
    }
    return sb.toString();
  }
}
