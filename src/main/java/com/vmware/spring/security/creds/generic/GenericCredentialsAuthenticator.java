/*
 * Checks a username and password, returning the user's authorities; any exception thrown counts as
 * a failed login.
 */
package com.vmware.spring.security.creds.generic;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

public interface GenericCredentialsAuthenticator {
   public Collection<? extends GrantedAuthority> authenticate(String username, String password);
}
