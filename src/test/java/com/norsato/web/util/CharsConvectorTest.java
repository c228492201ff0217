package com.norsato.web.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class CharsConvectorTest {

  static String file(String content) throws Exception {
    File f = File.createTempFile("chars", ".txt");
    f.deleteOnExit();
    Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return f.getAbsolutePath();
  }

  @Test
  public void convertsByTheTableOfPairs() throws Exception {
    CharsConvector c = new CharsConvector(file("②2①1㎡m"));
    assertEquals("1x2m 中", c.convert("①x②㎡\u0001中"));
    assertEquals('1', c.convert('①'));
    assertEquals("", c.convert((String) null));
  }

  @Test
  public void aMissingOrOddTableConvertsNothing() throws Exception {
    for (CharsConvector c : new CharsConvector[] {new CharsConvector("no-such-table.txt"), new CharsConvector(file("①1②"))}) {
      assertEquals("①x ", c.convert("①x\u0001"));
    }
  }
}
