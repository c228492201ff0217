/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern;

/** Variant 所持值的类型 */
public enum Metatype {
  NULL, STRING, INTEGER, LONG, DOUBLE, BOOLEAN, DATE
}
