/*
 * Static helpers that page templates can call to read public fields by reflection, escape text for
 * HTML or script strings, format prices and remaining time, and mask identity numbers, phone
 * numbers and names. The only shared state is the name-sorted constant cache, which both constant
 * lookups read through COMP_NAME and which is written only inside a lock on the cache.
 */
package com.norsato.web.util;

import com.norsato.tern.NameItem;
import com.norsato.tern.ResultPage;
import com.norsato.tern.util.Array;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Misc;

import java.lang.reflect.Field;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElUtil {
  /**
   * Cache of resolved constants, kept sorted by full name so the binary search and the sorted
   * lookup stay valid.
   */
  private static final Array<NameItem> _constants = new Array<NameItem>();
  public static final Logger _Logger = LoggerFactory.getLogger(ElUtil.class);

  
  /** 取某个常量 */
  public static Object constant(Class<?> c, String fieldName) {
    // Any failure in the lookup or the read, including a field that is not public, is rethrown as
    // IllegalArgumentException.
    try {
      Field f = c.getField(fieldName);
      return f.get(c);
    }catch(Exception e) {
      throw new IllegalArgumentException(c.toString()+'.'+fieldName+" 也许不是静态属性", e);
    }
  }
  
  /**
   * Orders cached items by name, and compares an item to a bare name key for searches.
   */
  static final ComparatorExt<NameItem, String> COMP_NAME = new ComparatorExt<NameItem, String>() {
    @Override public int compareTo(NameItem element, String key) {
      return element.name.compareTo(key);
    }
    @Override public int compare(NameItem o1, NameItem o2) {
      return o1.name.compareTo(o2.name);
    }
  };
  
  /** 取某个常量 */
  public static Object constant(String name) {
    NameItem item = _constants.getBySort(COMP_NAME, name);
    if (null != item) {
      if (Misc.DebugEnabled) {
        _Logger.debug("Hit in _constants: "+name);
      }
      return item.value;
    }
    // The last dot splits the name, so "com.norsato.tern.util.Misc.DAY_MILLS" gives the class
    // "com.norsato.tern.util.Misc" and the field "DAY_MILLS".
    int pos = name.lastIndexOf('.');
    if (-1 == pos) {
      throw new IllegalArgumentException("请输入正确的常量名，如“com.norsato.tern.util.Misc.DAY_MILLS”");
    }
    try {
      Class<?> clazz = Class.forName(name.substring(0, pos));
      Object val = ElUtil.constant(clazz, name.substring(pos+1));
      item = new NameItem(name, val);
      synchronized(_constants) {
        // The cache is searched again under the lock because another thread may have added the
        // same name since the first lookup. A non-negative result means the name is already
        // present and nothing is added.
        pos = _constants.binarySearch(COMP_NAME, name);
        if (Integer.MIN_VALUE == pos) {
          _constants.addByCow(0, item);
        }else if (pos < 0) {
          // A negative result encodes the insertion point: -3 becomes index 2, keeping the cache
          // sorted.
          _constants.addByCow(-(1+pos), item);
        }
        if (Misc.DebugEnabled) {
          _Logger.debug("Put to _constants: "+name);
        }
      }
      return val;
    }catch(ClassNotFoundException e) {
      throw new IllegalArgumentException("没能找到类："+name.substring(0, pos), e);
    }
  }
  
  public static String gotopage(ResultPage<?> rp, Integer page) {
    // Returns an empty string so the call prints nothing where a template evaluates it.
    rp.gotoPage(page); return "";
  }
  
  /** 对URL的编码 */
  public static String encodeUrl(String url) {
    return Misc.encodeUrl(url);
  }
  
  /** 取剩余时间，单位：分钟，取不到返回-1 */
  public static long remainTime(Date time) {
    if (null != time) {
      long bas = time.getTime();
      long now = System.currentTimeMillis();
      long res = bas-now;
      if (0L > res) {
        return (-1L);
      }
      // Integer division truncates, so 150000 ms ahead gives 2 minutes.
      return (res/60000L);
    }
    return -1L;
  }
  
  public static String escapeHTML(String string) {
    if (null == string || 0 == string.length()) {
      return "";
    }
    return ServletUtils.encodeHTML(string);
  }
  
  public static boolean isInstance(Object instance, String className) {
    Class<?> type;
    try {
      type = Class.forName(className);
    }catch(ClassNotFoundException e) {
      throw new IllegalArgumentException("没能找到类："+className, e);
    }
    return type.isInstance(instance);
  }
  
  public static String priceFormat(String price) {
    if (Misc.isEmpty(price)) {
      return "0";
    }
    try {
      Double _price = Double.parseDouble(price);
      // Double.toString gives "12.0" for "12", which is trimmed to "12". "12.50" gives "12.5",
      // returned as is. Large values come out in exponent form such as "1.0E7" and are returned
      // unchanged.
      String s_price = _price.toString();
      if(!".0".equals(s_price.substring(s_price.length()-2, s_price.length())))
        return s_price;
      return s_price.substring(0, s_price.length()-2);
    }catch(Exception e) {
      return price;
    }
  }
  
  /**
   * 在脚本中对字符串的编码：编码其中的引号、回车、其它不可见字符等。
   */
  public static String encodeJs(String string) {
    if (null == string || 0 == string.length()) {
      return ("");
    }
    int len = string.length();
    // Extra capacity is 16 for short input, otherwise one eighth of the length, to make room for
    // the escape sequences.
    StringBuilder sb = new StringBuilder(string.length()+(len<16?16:len>>3));
    for (int i=0; i<len; ++i) {
      char ch = string.charAt(i);
      if ('"' == ch) {
        sb.append("\\\"");
      }else if ('\'' == ch) {
        sb.append("\\'");
      }else if ('\n' == ch) {
        sb.append("\\n");
      }else if ('\r' == ch) {
        sb.append("\\r");
      }else if ('\\' == ch) {
        sb.append("\\\\");
      }else if ((ch >= 0 && ch < 32) || (ch > '~' && ch < 0x100)) {
        sb.append("\\x");
        Misc.toHexFixed((byte)ch, sb);
      }else{
        sb.append(ch);
      }
    }
    return (sb.toString()); 
  }
  
  /**
   * 对用户身份证进行加密处理。
   * @param idCard 身份证号
   */
  public static String secIdcard(String idCard) {
    if (null == idCard || 18 != idCard.length()) {
      return idCard;
    }
    // An 18-character number keeps its first 6 and last 4 characters, with 8 stars in between.
    return new StringBuilder(idCard.substring(0, 6)).append("********").append(idCard.substring(14)).toString();
  }
  
  /**
   * 对用户联系电话进行加密处理。
   * @param mobile 电话
   */
  public static String secMobile(String mobile) {
    if (null == mobile || 11 != mobile.length()) {
      return mobile;
    }
    // An 11-character number keeps its first 3 and last 4 characters, with 4 stars in between.
    return new StringBuilder(mobile.substring(0, 3)).append("****").append(mobile.substring(7)).toString();
  }
  
  /**
   * 对用户姓名进行加密处理。
   * @param name 姓名
   */
  public static String secName(String name) {
    if (null == name || 1 >= name.length()) {
      return name;
    }
    // Drops the second-to-last character and puts one star in its place, so "abcd" becomes "ab*d"
    // and "ab" becomes "*b".
    return new StringBuilder(name.substring(0, name.length()-2)).append("*").append(name.substring(name.length()-1)).toString();
  }
}
