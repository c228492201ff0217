/*
 * Decides whether an HTTP request may pass; an AuthorizeException signals denial.
 */
package com.norsato.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface UriAuthorizer {
  boolean auth(HttpServletRequest request, HttpServletResponse response) throws AuthorizeException;
}
