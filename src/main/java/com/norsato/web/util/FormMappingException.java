/*
 * Unchecked wrapper for failures raised while FormMapped maps request parameters onto an object.
 */
package com.norsato.web.util;

import com.norsato.tern.exception.MappingException;

public class FormMappingException extends MappingException {
  private static final long serialVersionUID = 1L;

  public FormMappingException(Throwable cause) {
    super(cause);
  }
}
