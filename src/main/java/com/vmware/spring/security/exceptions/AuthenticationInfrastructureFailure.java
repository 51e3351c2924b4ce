/*
 * Authentication exception that hands its message and underlying cause to the Spring base class.
 */
package com.vmware.spring.security.exceptions;

import org.springframework.security.core.AuthenticationException;

public class AuthenticationInfrastructureFailure extends AuthenticationException {

  public AuthenticationInfrastructureFailure(String msg, Throwable t) {
    super(msg, t);
  }
}
