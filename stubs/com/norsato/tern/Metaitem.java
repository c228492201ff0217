/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern;

/** 元数据项 */
public class Metaitem {
  /** 键的名称 */
  public static final String KEY = "key";
}
