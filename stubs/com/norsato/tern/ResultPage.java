/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern;

/** 分页结果 */
public interface ResultPage<E> {
  void gotoPage(int page);
}
