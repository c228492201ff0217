/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern;

/** 对象与属性间的映射器 */
public interface Mapper<E> {
  void toMapped(E object, Mapped mapped);

  E fromMapped(Mapped mapped);

  E fromMapped(Mapped mapped, E object);
}
