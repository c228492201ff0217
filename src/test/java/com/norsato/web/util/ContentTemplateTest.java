/*
 * Fills ${name} placeholders from a map, with the template given as a string or as a UTF-8 file
 * with or without a byte order mark. An unknown name such as ${none} becomes empty and "$x"
 * without braces stays, but a name of 26 letters and an empty map both leave the template as
 * written.
 */
package com.norsato.web.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ContentTemplateTest {

  @Test
  public void fillsVariablesFromAStringOrAFile() throws Exception {
    Map<String, String> data = new HashMap<String, String>();
    data.put("name", "张三");
    data.put("n", "3");
    assertEquals("你好张三，共3件，$x", new ContentTemplate("你好${name}，共${n}件${none}，$x").process(data));

    for (String bom : new String[] {"", "\uFEFF"}) {
      File f = File.createTempFile("tpl", ".txt");
      f.deleteOnExit();
      Files.write(f.toPath(), (bom + "<p>${name}</p>").getBytes(StandardCharsets.UTF_8));
      assertEquals("<p>张三</p>", new ContentTemplate(f).process(data));
    }
  }

  @Test
  public void longNamesAndEmptyDataLeaveTheTemplate() {
    String tpl = "${abcdefghijklmnopqrstuvwxyz}";
    assertEquals(tpl, new ContentTemplate(tpl).process(Collections.singletonMap("abcdefghijklmnopqrstuvwxyz", "v")));
    assertEquals("${a}", new ContentTemplate("${a}").process(Collections.<String, String>emptyMap()));
  }
}
