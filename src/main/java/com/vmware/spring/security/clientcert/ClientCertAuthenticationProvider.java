/*
 * Resolves a certificate token to a user through ClientCertRepo. It returns an authenticated token
 * carrying the user's principal name, the UserDetails as details, and the authorities from
 * authorities(). An unknown certificate either throws BadCredentialsException or yields null so
 * another provider can try, depending on failOnUnknownCert.
 */
package com.vmware.spring.security.clientcert;

import com.vmware.spring.security.SecurityConst;

import java.util.Collection;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;

public class ClientCertAuthenticationProvider implements AuthenticationProvider {

    protected final ClientCertRepo certRepo;
    /**
     * When true, the default from the one-argument constructor, an unknown certificate throws.
     * When false, authenticate returns null.
     */
    protected final boolean failOnUnknownCert;

    public ClientCertAuthenticationProvider(ClientCertRepo certRepo) {
        this(certRepo, true);
    }

    public ClientCertAuthenticationProvider(ClientCertRepo certRepo, boolean failOnUnknownCert) {
        this.certRepo = certRepo;
        this.failOnUnknownCert = failOnUnknownCert;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The cast relies on supports admitting only ClientCertAuthenticationToken and its
        // subclasses.
        ClientCertAuthenticationToken token = (ClientCertAuthenticationToken) authentication;
        UserDetails principal = certRepo.find(token.cert);
        if (principal == null) {
            if (failOnUnknownCert) {
                throw new BadCredentialsException("Unrecognized client certificate");
            } else {
                return null;
            }
        }
        // Passing non-null authorities makes this result token authenticated.
        return new ClientCertAuthenticationToken(principal.getPrincipal(),
                principal, authorities(principal), token.cert);
    }


    /**
     * Hook for subclasses; the base grants every recognised user the same fixed set.
     */
    protected Collection<? extends GrantedAuthority> authorities(UserDetails principal) {
        return SecurityConst.AUTHORITIES_EVERYONE;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return ClientCertAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
