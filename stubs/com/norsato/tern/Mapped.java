/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern;

/** 一个对象的命名属性 */
public interface Mapped {
  Variant get(String name);

  Variant put(String name, Variant value);

  /** 取（或建）名为 metadata.name 的子对象；没有时可为null */
  Mapped createChildMapped(Metadata metadata);

  Metadata getMetadata();
}
