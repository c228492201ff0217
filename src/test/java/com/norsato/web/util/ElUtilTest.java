/*
 * Tests each formatting and masking helper of ElUtil once with a typical input and once at its
 * edge.
 */
package com.norsato.web.util;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;

public class ElUtilTest {

  @Test
  public void helpersFormatAndMask() {
    // Called twice to show a repeated lookup returns the same value.
    assertEquals(ServletUtils.CC_AGE_BUSY, ElUtil.constant("com.norsato.web.util.ServletUtils.CC_AGE_BUSY"));
    assertEquals(ServletUtils.CC_AGE_BUSY, ElUtil.constant("com.norsato.web.util.ServletUtils.CC_AGE_BUSY"));
    int[] page = {0};
    // gotopage hands the page number to the callback and renders as an empty string.
    assertEquals("", ElUtil.gotopage(p -> page[0] = p, 3));
    assertEquals(3, page[0]);
    // 90 seconds ahead gives 1, so the result counts whole minutes rounded down; null or a past
    // date gives -1.
    assertEquals(1L, ElUtil.remainTime(new Date(System.currentTimeMillis() + 90000L)));
    assertEquals("&lt;b&gt;", ElUtil.escapeHTML("<b>"));
    assertEquals("12", ElUtil.priceFormat("12.0"));
    assertEquals("12.5", ElUtil.priceFormat("12.50"));
    assertEquals("\\'\\x09", ElUtil.encodeJs("'\t"));
    // The masks keep the first six and last four ID characters, the first three and last four
    // mobile digits, and the first and last name characters; shorter inputs come back unchanged.
    assertEquals("110105********002X", ElUtil.secIdcard("11010519491231002X"));
    assertEquals("138****5678", ElUtil.secMobile("13812345678"));
    assertEquals("张*丰", ElUtil.secName("张三丰"));
  }

  @Test
  public void edgeCasesKeepTheirValue() {
    assertEquals(-1L, ElUtil.remainTime(null));
    assertEquals(-1L, ElUtil.remainTime(new Date(System.currentTimeMillis() - 1000L)));
    assertEquals("", ElUtil.escapeHTML(null));
    assertEquals("0", ElUtil.priceFormat(""));
    assertEquals("abc", ElUtil.priceFormat("abc"));
    assertEquals("123", ElUtil.secIdcard("123"));
    assertEquals("123", ElUtil.secMobile("123"));
    assertEquals("张", ElUtil.secName("张"));
    try {
      ElUtil.constant("NoDot");
      fail();
    } catch (IllegalArgumentException e) {
    }
  }
}
