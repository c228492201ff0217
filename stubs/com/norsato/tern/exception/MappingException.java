/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern.exception;

public class MappingException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public MappingException(Throwable cause) {
    super(cause);
  }
}
