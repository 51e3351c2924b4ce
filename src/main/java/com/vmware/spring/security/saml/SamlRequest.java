/*
 * SAML login fields, turned into a SamlSpringToken; an absent timestamp reads as 0 because it is a
 * primitive long.
 */
package com.vmware.spring.security.saml;

import com.vmware.spring.security.AuthenticationRequest;

public class SamlRequest extends AuthenticationRequest {
  public String principal;
  public String samlToken;
  public long timestamp;
  public String nonce;
  public String signature;
}
