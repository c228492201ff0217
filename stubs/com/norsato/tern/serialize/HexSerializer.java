/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern.serialize;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** 每个字节写为两个十六进制数字 */
public class HexSerializer extends FilterOutputStream {
  static final byte[] HEX = "0123456789abcdef".getBytes();

  public HexSerializer(OutputStream out) {
    super(out);
  }

  @Override
  public void write(int b) throws IOException {
    out.write(HEX[(b >> 4) & 0x0F]);
    out.write(HEX[b & 0x0F]);
  }
}
