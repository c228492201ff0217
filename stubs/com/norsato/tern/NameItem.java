/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern;

import com.norsato.tern.util.Misc;

/** 名称与值 */
public class NameItem {
  public final String name;
  public final Object value;

  public NameItem(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  /** 值的文本 */
  public String getValue() {
    return Misc.toString(value);
  }
}
