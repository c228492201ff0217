/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern.util;

import java.util.Comparator;

/** 可与查找键比较的比较器 */
public interface ComparatorExt<E, K> extends Comparator<E> {
  int compareTo(E element, K key);
}
