/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern;

/** 统一标识，写作“类型+编号:标题” */
public class UniteId {
  /** 标题；没有标题时为整个标识 */
  public static String getCaption(String uid) {
    int idx = uid.indexOf(':');
    return (-1 == idx) ? uid : uid.substring(idx + 1);
  }
}
