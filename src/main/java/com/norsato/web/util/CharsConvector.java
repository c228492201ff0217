/*
 * Replaces characters using a UTF-8 file of character pairs, each original followed by its
 * replacement. The constructor sorts the pairs into the parallel arrays source and target, and
 * convert binary-searches source and returns the target at the same index. If loading fails,
 * source stays empty and every char goes through the fallback rule.
 */
package com.norsato.web.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字符转换器：在转换各种图形、上下标、特别符号的时候，比如例子。将多字节转换为UTF-8过程中，有些编码达不到目标。
 */
public class CharsConvector {
  static final Logger _Logger = LoggerFactory.getLogger(CharsConvector.class);
  static class Element {
    final char _ori;
    final char _tgt;
    
    Element(char ori, char tgt) {
      _ori = ori; _tgt = tgt;
    }
  }
  
  /** 原字符 */
  protected char[] source = new char[0];
  
  /** 目标字符 */
  protected char[] target;
  
  /**
   * A name that does not exist as given is retried under the user.dir directory; a file still
   * missing has length 0 and is rejected below.
   */
  public CharsConvector(String fileName) {
    File f = new File(fileName);
    if (!f.exists()) {
      String path = System.getProperty("user.dir", "");
      if (path.length() > 0) {
        f = new File(path+File.separatorChar+fileName);
      }
    }
    String txt;
    long l = f.length();
    if (0L == l) {
      _Logger.warn("文件‘"+f.getAbsolutePath()+"’为空或不存在！");
      return;
    }
    if (l > 0xffffL) {// 文件许可的最大长度是0xffff
      _Logger.warn("文件‘"+f.getAbsolutePath()+"’尺寸太大：>65535/"+l);
      return;
    }
    FileInputStream in = null;
    try{
    in = new FileInputStream(f);
    byte[] bs = new byte[(int)l];
    l = in.read(bs); in.close(); in = null;
    txt = new String(bs, 0, (int)l, "utf-8");
    bs = null;
    // Pairs take two chars each, so an odd count leaves the last original without a replacement,
    // and the whole file is then ignored.
    if (1 == (1&txt.length())) {
      _Logger.warn("文件‘"+f.getAbsolutePath()+"’格式有误，字符数不为偶数："+l);
      return; // 非偶数字时，文件格式有误。
    }
    l = txt.length()/2;
    Element[] es = new Element[(int)l];
    for (int i=0,c=0; i<l; ++i) {
      es[i] = new Element(txt.charAt(c++), txt.charAt(c++));
    }
    txt = null;
    // Sorting by original is what lets convert use binary search; subtracting two chars cannot
    // overflow an int. If an original appears twice, which replacement convert returns is not
    // defined.
    Arrays.sort(es, new Comparator<Element>() {public int compare(Element o1, Element o2) {
      return o1._ori-o2._ori;
    }});
    source = new char[es.length];
    target = new char[es.length];
    for (int i=es.length-1; i>=0; --i) {
      source[i] = es[i]._ori;
      target[i] = es[i]._tgt;
    }
    es = null;
    }catch(IOException e) {
      _Logger.error("读取文件‘"+f.getAbsolutePath()+"’出错", e);
      if (null != in) {
        try {
          in.close();
        }catch(IOException e1) {
          _Logger.error(e1.toString(), e1);
        }
      }
    }
  }
  
  /** 转换一个字符 */
  public char convert(char ch) {
    int ix = Arrays.binarySearch(source, ch);
    if (ix < 0) {
      // Unmapped chars from '\n' through '~', and from U+0100 up, are returned unchanged; those
      // below '\n' or from U+007F to U+00FF become a space.
      if ('\n' <= ch && (ch <= '~' || ch >= '\u0100')) {
        return ch;
      }
      return ' ';
    }
    return target[ix];
  }
  
  /** 字符串转换 */
  public String convert(String str) {
    if (null == str || 0 == str.length()) {
      return "";
    }
    int len = str.length();
    char[] cs = new char[len];
    for (int i=0; i<len; ++i) {
      cs[i] = convert(str.charAt(i));
    }
    return new String(cs);
  }
}
