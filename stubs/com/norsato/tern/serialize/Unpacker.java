/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern.serialize;

import com.norsato.tern.MapperSet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** 读回 Packer 写的树，经由映射器重建对象 */
public class Unpacker {
  protected final MapperSet m_Mappers;
  protected DataInputStream m_In;

  protected Unpacker(MapperSet mappers) {
    m_Mappers = mappers;
  }

  public static Unpacker getInstance(MapperSet mappers) {
    return new Unpacker(mappers);
  }

  public void begin(InputStream in) {
    m_In = new DataInputStream(in);
  }

  public Object get() throws IOException {
    Packer.Tree tree = Packer.Tree.read(m_In);
    return Packer.mapperOf(m_Mappers, tree.getMetadata().type).fromMapped(tree);
  }

  public void commit() {
    m_In = null;
  }
}
