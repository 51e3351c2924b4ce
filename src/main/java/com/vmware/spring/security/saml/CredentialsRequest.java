/*
 * A principal, username and password, turned into a CredentialsSpringToken at login.
 */
package com.vmware.spring.security.saml;

import com.vmware.spring.security.AuthenticationRequest;

public class CredentialsRequest extends AuthenticationRequest {
  public String principal;
  public String username;
  public String password;
}
