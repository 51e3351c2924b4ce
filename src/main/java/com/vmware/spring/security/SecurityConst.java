/*
 * Holds a shared ROLE_EVERYONE authority and a one-element collection of it for use as an
 * authority list.
 */
package com.vmware.spring.security;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public abstract class SecurityConst {
   public static final GrantedAuthority EVERYONE_AUTHORITY = new SimpleGrantedAuthority("ROLE_EVERYONE");
   /**
    * The unmodifiable wrapper stops callers from changing the shared collection.
    */
   public static final Collection<? extends GrantedAuthority> AUTHORITIES_EVERYONE = Collections.unmodifiableCollection(Arrays.asList(EVERYONE_AUTHORITY));
}
