package com.norsato.web;

import static org.junit.Assert.*;

import com.norsato.web.util.ServletUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ElUtilTest {

  @Test
  public void helpersAndMainPrintToTheEnd() throws Exception {
    assertEquals("abc", ElUtil.get(new StringBuilder("abc"), "toString"));
    assertNull(ElUtil.get(null, "toString"));
    assertTrue(ElUtil.isInstance("1", "java.lang.CharSequence"));
    assertEquals("a%20b%2fc~%e6%b5%8b", ElUtil.encodeUrl("a b/c~测"));
    assertEquals("\\\"\\'\\n\\r\\\\\\x01\\xae啊", ElUtil.encodeJs("\"'\n\r\\\u0001®啊"));
    assertEquals("", ElUtil.encodeJs(null));

    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true, "UTF-8"));
    try {
      ElUtil.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    String[] lines = bytes.toString("UTF-8").split("\r?\n");
    assertEquals(11, lines.length);
    assertEquals("true", lines[2]);
    assertEquals(ServletUtils.ORIGINAL_URI, lines[9]);
    assertEquals(lines[9], lines[10]);
  }

  @Test
  public void constantsAreFoundOnceAndBadNamesRefused() {
    String name = "com.norsato.web.util.ServletUtils.CC_AGE_STATIC";
    assertEquals(600, ElUtil.constant(name));
    assertSame(ElUtil.constant(name), ElUtil.constant(name));
    for (String bad : new String[] {"NoDot", "com.norsato.web.NoSuch.X", "com.norsato.web.util.ServletUtils.NONE"}) {
      try {
        ElUtil.constant(bad);
        fail(bad);
      } catch (IllegalArgumentException e) {
      }
    }
    try {
      ElUtil.get("x", "charAt");
      fail();
    } catch (IllegalArgumentException e) {
    }
    try {
      ElUtil.isInstance("x", "com.norsato.web.NoSuch");
      fail();
    } catch (IllegalArgumentException e) {
    }
  }
}
