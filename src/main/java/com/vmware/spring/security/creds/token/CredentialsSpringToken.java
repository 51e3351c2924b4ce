/*
 * Credential token that can be created either already authenticated or not, and carries an
 * alternative username alongside the ordinary one; a null or blank username or null credentials is
 * rejected.
 */
package com.vmware.spring.security.creds.token;

import java.util.Collection;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class CredentialsSpringToken extends UsernamePasswordAuthenticationToken {
   private static final long serialVersionUID = -3189212719284186592L;

   public final String alternativeUsername;

   public CredentialsSpringToken(
         boolean authenticated,
         String alternativeUsername,
         String username, Object credentials,
         Collection<? extends GrantedAuthority> authorities) {
      super(username, credentials, authorities);
      if (username == null || username.trim().equals("") || credentials == null) {
         throw new IllegalArgumentException("Missing username and/or password");
      } else if(!authenticated) {
         this.setAuthenticated(false);
      }
      this.alternativeUsername = alternativeUsername;
   }
}
