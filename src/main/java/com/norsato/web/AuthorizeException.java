/*
 * Checked exception carrying the reason a request was refused authorization.
 */
package com.norsato.web;

/**
 * UriAuthorizer拒绝请求时抛出
 */
public class AuthorizeException extends Exception {
  private static final long serialVersionUID = 1L;

  public AuthorizeException(String message) {
    super(message);
  }
}
