/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** 可增长的数组；写时复制，读者不会看到未完成的数组 */
public class Array<E> {
  protected volatile Object[] m_Items;

  public Array() {
    m_Items = new Object[0];
  }

  public Array(List<? extends E> list) {
    m_Items = list.toArray();
  }

  public int size() {
    return m_Items.length;
  }

  public synchronized void addAll(Collection<? extends E> list) {
    Object[] items = m_Items, adds = list.toArray();
    Object[] n = Arrays.copyOf(items, items.length + adds.length);
    System.arraycopy(adds, 0, n, items.length, adds.length);
    m_Items = n;
  }

  @SuppressWarnings("unchecked")
  public List<E> getReadOnlyList() {
    return Collections.unmodifiableList((List<E>) Arrays.asList(m_Items));
  }

  /** 找到时为下标，否则为 -(插入点) - 1；数组为空时为 Integer.MIN_VALUE */
  @SuppressWarnings("unchecked")
  public <K> int binarySearch(ComparatorExt<? super E, K> comparator, K key) {
    Object[] items = m_Items;
    if (0 == items.length) {
      return Integer.MIN_VALUE;
    }
    int low = 0, high = items.length - 1;
    while (low <= high) {
      int mid = (low + high) >>> 1;
      int c = comparator.compareTo((E) items[mid], key);
      if (c < 0) {
        low = mid + 1;
      } else if (c > 0) {
        high = mid - 1;
      } else {
        return mid;
      }
    }
    return -(low + 1);
  }

  @SuppressWarnings("unchecked")
  public <K> E getBySort(ComparatorExt<? super E, K> comparator, K key) {
    Object[] items = m_Items;
    int idx = binarySearch(comparator, key);
    return (idx >= 0 && idx < items.length) ? (E) items[idx] : null;
  }

  public synchronized void addByCow(int index, E element) {
    Object[] items = m_Items;
    Object[] n = new Object[items.length + 1];
    System.arraycopy(items, 0, n, 0, index);
    n[index] = element;
    System.arraycopy(items, index, n, index + 1, items.length - index);
    m_Items = n;
  }

  public synchronized void setByCow(int index, E element) {
    Object[] n = m_Items.clone();
    n[index] = element;
    m_Items = n;
  }
}
