/*
 * Spring token whose credentials are the client X509 certificate and whose principal is a user
 * name. The same class serves both as the request (null authorities) and as the authenticated
 * result.
 */
package com.vmware.spring.security.clientcert;

import java.security.cert.X509Certificate;
import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class ClientCertAuthenticationToken extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 258565324576199995L;

    protected final String principal;
    protected final X509Certificate cert;

    public ClientCertAuthenticationToken(String principal, UserDetails userDetails, Collection<? extends GrantedAuthority> authorities, X509Certificate cert) {
        super(authorities);
        this.principal = principal;
        setDetails(userDetails);
        // Authenticated exactly when authorities were supplied, even an empty collection; null
        // marks a request token.
        setAuthenticated(authorities != null);
        this.cert = cert;
    }

    @Override
    public Object getCredentials() {
        return cert;
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }

}
