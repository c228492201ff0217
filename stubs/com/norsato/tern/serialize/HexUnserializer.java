/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern.serialize;

import com.norsato.tern.util.Misc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** 读回 HexSerializer 写的十六进制数字 */
public class HexUnserializer extends FilterInputStream {
  public HexUnserializer(InputStream in) {
    super(in);
  }

  @Override
  public int read() throws IOException {
    int hi = in.read();
    if (-1 == hi) {
      return -1;
    }
    int lo = in.read();
    if (-1 == lo || -1 == Misc.charAsHex((char) hi) || -1 == Misc.charAsHex((char) lo)) {
      throw new IOException("不是十六进制内容");
    }
    return Misc.charAsHex((char) hi) << 4 | Misc.charAsHex((char) lo);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int i = 0;
    for (int c; i < len && -1 != (c = read()); ++i) {
      b[off + i] = (byte) c;
    }
    return (0 == i && len > 0) ? -1 : i;
  }
}
