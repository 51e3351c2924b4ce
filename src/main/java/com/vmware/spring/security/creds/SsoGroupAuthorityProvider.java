/*
 * Maps an issued SAML token to the granted authorities placed on the authenticated SSO principal.
 */
package com.vmware.spring.security.creds;

import com.vmware.vim.sso.client.SamlToken;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

public interface SsoGroupAuthorityProvider {
   public Collection<? extends GrantedAuthority> get(SamlToken samlToken);
}
