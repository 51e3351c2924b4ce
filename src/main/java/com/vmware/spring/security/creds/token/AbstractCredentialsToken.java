/*
 * Base for credential tokens submitted for authentication: it rejects a null or blank username and
 * null credentials, and always leaves the token unauthenticated.
 */
package com.vmware.spring.security.creds.token;

import java.util.Collection;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public abstract class AbstractCredentialsToken extends UsernamePasswordAuthenticationToken {
    public AbstractCredentialsToken(String username, Object credentials,
          Collection<? extends GrantedAuthority> authorities) {
       super(username, credentials, authorities);
       if (username == null || username.trim().equals("") || credentials == null) {
          throw new IllegalArgumentException("Missing username and/or password");
       }
       // The three-argument superclass constructor marks the token authenticated, so this resets
       // it to false.
       setAuthenticated(false);
    }
}
