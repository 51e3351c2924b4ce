/*
 * Certificate token with an extra alternativePrincipal. On a request it holds the On-Behalf-Of
 * value. On an impersonation result it holds the certificate owner, while principal holds the
 * target user.
 */
package com.vmware.spring.security.clientcert.impersonate;

import com.vmware.spring.security.clientcert.ClientCertAuthenticationToken;
import com.vmware.spring.security.clientcert.UserDetails;

import java.security.cert.X509Certificate;
import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

public class ImpersonatingClientCertToken extends ClientCertAuthenticationToken {

    public final String alternativePrincipal;

    public ImpersonatingClientCertToken(String alternativePrincipal, String principal, UserDetails userDetails,
                                        Collection<? extends GrantedAuthority> authorities, X509Certificate cert) {
        super(principal, userDetails, authorities, cert);
        this.alternativePrincipal = alternativePrincipal;
    }

}
