/*
 * Spring authentication token that carries the raw SAML string, the parsed SAML token, the
 * principal, and the request's timestamp, nonce and signature. The provider reads these fields
 * from incoming tokens. It returns a new instance with authenticated set and authorities filled.
 * Credentials expose the parsed SAML token; the principal is a string.
 */
package com.vmware.spring.security.saml;

import com.vmware.vim.sso.client.SamlToken;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class SamlSpringToken extends AbstractAuthenticationToken {
  private static final long serialVersionUID = -598782338028197254L;

  protected final String principal;
  protected final String samlTokenStr;
  protected final SamlToken samlToken;
  protected final long timestamp;
  protected final String nonce;
  protected final String signature;

  public SamlSpringToken(boolean authenticated, String principal, String samlTokenStr, SamlToken token, long timestamp, String nonce, String signature, Collection<? extends GrantedAuthority> authorities) {
    super(authorities);
    // The authenticated flag comes straight from the caller; authorities alone do not set it.
    setAuthenticated(authenticated);
    this.principal = principal;
    this.samlTokenStr = samlTokenStr;
    this.samlToken = token;
    this.timestamp = timestamp;
    this.nonce = nonce;
    this.signature = signature;
  }

  @Override
  public Object getCredentials() {
    return samlToken;
  }

  @Override
  public Object getPrincipal() {
    return principal;
  }
}
