package com.norsato.web;

import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * A request or response for tests, over a map: a getter answers "name:arg" (or "name"), a setter or
 * adder records its value under "name:arg" (or "name"), and getAttribute reads what setAttribute wrote.
 */
public class Fake {
  /**
   * Builds a proxy of the given interface over values, so tests can watch what code under test
   * sets or adds.
   */
  public static <T> T of(Class<T> type, Map<String, Object> values) {
    return type.cast(Proxy.newProxyInstance(Fake.class.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
      String name = m.getName();
      if (name.startsWith("set") || name.startsWith("add") || "sendError".equals(name)) {
        // Two-argument setters such as setHeader key by their first argument; the last argument is
        // always the value stored.
        values.put(name + (args.length > 1 ? ":" + args[0] : ""), args[args.length - 1]);
        return null;
      } else if ("removeAttribute".equals(name)) {
        return values.remove("setAttribute:" + args[0]);
      }
      Object v = values.get(("getAttribute".equals(name) ? "setAttribute" : name) + (null == args ? "" : ":" + args[0]));
      // A proxy must not return null for a primitive boolean, so unset boolean getters answer
      // false.
      return (null == v && boolean.class == m.getReturnType()) ? Boolean.FALSE : v;
    }));
  }
}
