/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern.index.array;

import com.norsato.tern.util.Array;
import com.norsato.tern.util.ComparatorExt;

/** 按比较器排序保存值的映射 */
public class ArrayMap<K, V> {
  protected final Array<V> m_Values = new Array<V>();
  protected final ComparatorExt<V, K> m_Comparator;

  public ArrayMap(ComparatorExt<V, K> comparator, int capacity) {
    m_Comparator = comparator;
  }

  public synchronized void put(K key, V value) {
    int idx = m_Values.binarySearch(m_Comparator, key);
    if (idx >= 0) {
      m_Values.setByCow(idx, value);
    } else {
      m_Values.addByCow(Integer.MIN_VALUE == idx ? 0 : -(1 + idx), value);
    }
  }

  public V get(K key) {
    return m_Values.getBySort(m_Comparator, key);
  }
}
