/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern;

/** 描述一个子对象：属性名与类名 */
public class Metadata {
  public final String name;
  public final String type;

  public Metadata(String name, String type) {
    this.name = name;
    this.type = type;
  }
}
