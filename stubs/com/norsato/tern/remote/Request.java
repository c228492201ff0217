/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern.remote;

import com.norsato.tern.NameItem;

/** 一次调用：编号、方法与命名的参数 */
public class Request {
  public final String id;
  public final String method;
  public final NameItem[] arguments;

  public Request(String id, String method, NameItem... arguments) {
    this.id = id;
    this.method = method;
    this.arguments = arguments;
  }

  /** 该名参数的值，没有时为null */
  public Object get(String name) {
    for (NameItem arg : arguments) {
      if (arg.name.equals(name)) {
        return arg.value;
      }
    }
    return null;
  }
}
