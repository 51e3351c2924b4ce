/*
 * An authentication token for a named system principal that carries the given authorities, has no
 * credentials and always reports itself authenticated.
 */
package com.vmware.spring.security;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class SystemAuthenticationToken extends AbstractAuthenticationToken{
   public final String systemPrincipal;

   public SystemAuthenticationToken(String systemPrincipal, Collection<? extends GrantedAuthority> authorities) {
      super(authorities);
      this.systemPrincipal = systemPrincipal;
   }

   @Override
   public Object getCredentials() {
      return null;
   }

   @Override
   public Object getPrincipal() {
      return systemPrincipal;
   }

   @Override
   public boolean isAuthenticated() {
      // Overriding the inherited flag means setAuthenticated(false) does not change this result.
      return true;
   }
}
