package com.norsato.web;

import com.norsato.tern.NameItem;
import com.norsato.tern.util.Array;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Misc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElUtil {
    public static final Logger _Logger = LoggerFactory.getLogger(ElUtil.class);

    public static Object get(Object obj, String method) {
        if (obj == null) {
            return null;
        }
        try {
            Method getter = obj.getClass().getMethod(method);
            return getter.invoke(obj);
        } catch (Exception e) {
            throw new IllegalArgumentException(obj.getClass().toString() + '.' + method + " 也许不是无参数方法", e);
        }
    }

    public static Object constant(Class<?> clazz, String field) {
        try {
            Field f = clazz.getField(field);
            return f.get(clazz);
        } catch (Exception e) {
            throw new IllegalArgumentException(clazz.toString() + '.' + field + " 也许不是静态属性", e);
        }
    }

    private static final Array<NameItem> _constants = new Array<NameItem>();

    static final ComparatorExt<NameItem, String> COMP_NAME = new ComparatorExt<NameItem, String>() {

        @Override
        public int compareTo(NameItem element, String key) {
            return element.name.compareTo(key);
        }

        @Override
        public int compare(NameItem o1, NameItem o2) {
            return o1.name.compareTo(o2.name);
        }
    };

    public static Object constant(String name) {
        NameItem item = _constants.getBySort(COMP_NAME, name);
        if (item != null) {
            if (_Logger.isDebugEnabled()) {
                _Logger.debug("Hit in _constants: " + name);
            }
            return item.value;
        }
        int idx = name.lastIndexOf('.');
        if (-1 == idx) {
            throw new IllegalArgumentException("请输入正确的常量名，如“com.norsato.tern.util.Misc.DAY_MILLS”");
        }
        try {
            Class<?> clazz = Class.forName(name.substring(0, idx));
            Object val = constant(clazz, name.substring(idx + 1));

            item = new NameItem(name, val);
            synchronized (_constants) {
                idx = _constants.binarySearch(COMP_NAME, name);
                if (Integer.MIN_VALUE == idx) {
                    _constants.addByCow(0, item);
                } else if (idx < 0) {
                    _constants.addByCow(-(1 + idx), item);
                }
                if (_Logger.isDebugEnabled()) {
                    _Logger.debug("Put to _constants: " + name);
                }
            }

            return val;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("没能找到类：" + name.substring(0, idx), e);
        }
    }

    public static boolean isInstance(Object obj, String clazzName) {
        Class<?> clazz;
        try {
            clazz = Class.forName(clazzName);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("没能找到类：" + clazzName, e);
        }
        return clazz.isInstance(obj);
    }

    public static String encodeUrl(String url) {
        return Misc.encodeUrl(url);
    }

    public static String encodeJs(String val) {
        if (val == null || val.length() == 0) {
            return "";
        }
        int len = val.length();
        StringBuilder sb = new StringBuilder(val.length() + (len < 16 ? 16 : (len >> 3)));
        for (int i = 0; i < len; ++i) {
            char ch = val.charAt(i);
            if ('"' == ch) {
                sb.append("\\\"");
            } else if ('\'' == ch) {
                sb.append("\\'");
            } else if ('\n' == ch) {
                sb.append("\\n");
            } else if ('\r' == ch) {
                sb.append("\\r");
            } else if ('\\' == ch) {
                sb.append("\\\\");
            } else if ((ch >= 0x00 && ch < 0x20) || (ch > '~' && ch < 0x100)) {
                sb.append("\\x");
                Misc.toHexFixed((byte) ch, sb);
            } else {
                sb.append(ch);
            }
        }

        return sb.toString();
    }

    public static void main(String[] args) {
        System.out.println(encodeUrl("This is test/a+b~c!d@e#f$g%h^i&j*k*l(测试"));
        System.out.println(encodeJs("This \\ \"is' test\n哈哈\t\r\u0001abcd®啊"));
        System.out.println(isInstance("1", "java.lang.String"));
        System.out.println(constant("com.norsato.tern.util.Misc.TABLE_ALL"));
        System.out.println(constant("com.norsato.tern.util.Misc.TABLE_ALL"));
        System.out.println(constant("com.norsato.tern.util.Misc.TIMEZONE_OFFSET"));
        System.out.println(constant("com.norsato.tern.util.Misc.TIMEZONE_OFFSET"));
        System.out.println(constant("com.norsato.tern.Metaitem.KEY"));
        System.out.println(constant("com.norsato.tern.Metaitem.KEY"));
        System.out.println(constant("com.norsato.web.util.ServletUtils.ORIGINAL_URI"));
        System.out.println(constant("com.norsato.web.util.ServletUtils.ORIGINAL_URI"));
    }

}
