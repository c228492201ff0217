/*
 * Shows a window of up to limit items from a loaded list and moves it forward by step each time
 * the interval elapses. getList reloads through the Loader when nothing is cached or the interval
 * has passed, using double-checked locking on the volatile fields, and caches a read-only window.
 * restart drops the cache, so the next call reloads from the top.
 */
package com.norsato.web.util;

import com.norsato.tern.util.Array;
import com.norsato.tern.util.Misc;

import java.util.Collections;
import java.util.List;

/**
 * 滚动列表：要滚动地显示一个列表。
 */
public class ScrollList<E> {
  public static interface Loader<E> {
    public List<E> load();
  }
  
  /** LIST */
  protected volatile List<E> m_List;
  
  /** 上次滚动的时间 */
  protected volatile long m_LastScroll;
  
  /** 滚动间隔（毫秒） */
  protected int m_Interval;
  
  /** 位置和步长 */
  protected int m_ScrollPos, m_Step;
  
  /** 限制：一个列表显示的数量 */
  protected int m_Limit;
  
  /** LOADER */
  protected Loader<E> m_Loader;
  
  /** @param loader 列表加载器
   * @param interval 间隔
   * @param limit 列表的长度
   * @param step 滚动步长
   */
  public ScrollList(Loader<E> loader, int interval, int limit, int step) {
    m_Loader = loader;
    m_Interval = interval;
    m_Limit = limit;
    m_Step = step;
  }
  
  public ScrollList(Loader<E> loader, int interval, int limit) {
    this(loader, interval, limit, 1);
  }
  
  public int getLimit() {
    return m_Limit;
  }
  
  public int getInterval() {
    return m_Interval;
  }
  
  public int getStep() {
    return m_Step;
  }
  
  public List<E> getList() {
    if (m_List == null || m_LastScroll+m_Interval<=System.currentTimeMillis()) {
      synchronized(this) {
        if (m_List == null || m_LastScroll+m_Interval<=System.currentTimeMillis()) {
          List<E> list = null;
          try{
            list = m_Loader.load(); 
          }catch(Exception e) {
            Misc._Logger.warn("加载列表出错！", e);
            list = Collections.emptyList();
          }
          int p = 0;
          // The window advances only if another step fits and the reloaded list still holds the
          // first shown item at the current position; otherwise, a failed load included, it
          // restarts at 0. The size check keeps list.get in range.
          if (null == m_List || 0 == m_List.size()
              || m_ScrollPos+m_Step >= list.size()
              || !list.get(m_ScrollPos).equals(m_List.get(0))) {
            m_ScrollPos = 0;
            p = m_Limit;
          }else{
            m_ScrollPos += m_Step;
            p = m_ScrollPos+m_Limit;
          }
          List<E> nlist;
          Array<E> array = null;
          // Past the end, the window wraps to the list start, taking at most m_ScrollPos items so
          // none appears twice. With 10 items, limit 4 and step 3, position 9 gives item 9 then
          // items 0 to 2.
          if (p > list.size()) {
            p = list.size();
            if (m_ScrollPos < p) {
              nlist = list.subList(m_ScrollPos, p);
              array = new Array<E>(nlist);
              if (array.size() < m_Limit) {
                p = m_Limit-array.size();
                if (p > m_ScrollPos) {
                  p = m_ScrollPos;
                }
                if (p > 0) {
                  nlist = list.subList(0, p);
                  array.addAll(nlist);
                }
              }
            }
          }else if (m_ScrollPos < p) {
            nlist = list.subList(m_ScrollPos, p);
            array = new Array<E>(nlist);
          }
          if (null == array) {
            m_List = Collections.emptyList();
          }else{
            m_List = array.getReadOnlyList();
          }
          m_LastScroll = System.currentTimeMillis();
        }
      }
    }
    return m_List;
  }
  
  /** 使用新的List */
  public void restart() {
    synchronized(this) {
      m_List = null;
    }
  }
}
