/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern.serialize;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.exception.UnsupportedException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** 经由对象的映射器把它写成命名 Variant 的树 */
public class Packer {
  protected final MapperSet m_Mappers;
  protected DataOutputStream m_Out;

  protected Packer(MapperSet mappers) {
    m_Mappers = mappers;
  }

  public static Packer getInstance(MapperSet mappers) {
    return new Packer(mappers);
  }

  public void begin(OutputStream out) {
    m_Out = new DataOutputStream(out);
  }

  public void push(Object object) throws IOException {
    String type = object.getClass().getName();
    Tree tree = new Tree(new Metadata(null, type), false);
    mapperOf(m_Mappers, type).toMapped(object, tree);
    tree.write(m_Out);
  }

  public void commit() throws IOException {
    m_Out.flush();
  }

  /** 映射器集中该类的映射器；没有时抛出 UnsupportedException */
  @SuppressWarnings("unchecked")
  public static Mapper<Object> mapperOf(MapperSet mappers, String type) {
    Mapper<?> mapper = null;
    try {
      mapper = mappers.getMapper(Class.forName(type));
    } catch (ClassNotFoundException e) {
    }
    if (null == mapper) {
      throw new UnsupportedException("没有映射器：" + type);
    }
    return (Mapper<Object>) mapper;
  }

  /** 内存中的属性树；读回的树不再增加子对象 */
  static class Tree implements Mapped {
    final Metadata m_Metadata;
    final boolean m_Sealed;
    final Map<String, Variant> m_Properties = new LinkedHashMap<String, Variant>();
    final Map<String, Tree> m_Children = new LinkedHashMap<String, Tree>();

    Tree(Metadata metadata, boolean sealed) {
      m_Metadata = metadata;
      m_Sealed = sealed;
    }

    public Variant get(String name) {
      return m_Properties.get(name);
    }

    public Variant put(String name, Variant value) {
      return m_Properties.put(name, value);
    }

    public Mapped createChildMapped(Metadata metadata) {
      Tree child = m_Children.get(metadata.name);
      if (null == child && !m_Sealed) {
        child = new Tree(metadata, false);
        m_Children.put(metadata.name, child);
      }
      return child;
    }

    public Metadata getMetadata() {
      return m_Metadata;
    }

    void write(DataOutputStream out) throws IOException {
      writeString(out, m_Metadata.name);
      writeString(out, m_Metadata.type);
      out.writeInt(m_Properties.size());
      for (Map.Entry<String, Variant> e : m_Properties.entrySet()) {
        writeString(out, e.getKey());
        out.writeByte(e.getValue().getType().ordinal());
        writeString(out, e.getValue().getString());
      }
      out.writeInt(m_Children.size());
      for (Tree child : m_Children.values()) {
        child.write(out);
      }
    }

    static Tree read(DataInputStream in) throws IOException {
      Tree tree = new Tree(new Metadata(readString(in), readString(in)), true);
      for (int n = in.readInt(); n > 0; --n) {
        String name = readString(in);
        Metatype type = Metatype.values()[in.readByte()];
        tree.put(name, Variant.valueOf(Variant.valueOf(readString(in)).as(type)));
      }
      for (int n = in.readInt(); n > 0; --n) {
        Tree child = read(in);
        tree.m_Children.put(child.m_Metadata.name, child);
      }
      return tree;
    }

    static void writeString(DataOutputStream out, String str) throws IOException {
      if (null == str) {
        out.writeInt(-1);
      } else {
        byte[] bs = str.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bs.length);
        out.write(bs);
      }
    }

    static String readString(DataInputStream in) throws IOException {
      int len = in.readInt();
      if (len < 0) {
        return null;
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buf = new byte[Math.min(len, 8192)];
      for (int n; len > 0; len -= n) {
        in.readFully(buf, 0, n = Math.min(len, buf.length));
        bytes.write(buf, 0, n);
      }
      return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
