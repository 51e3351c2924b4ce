/*
 * Adds impersonation on top of certificate authentication. super.authenticate maps the certificate
 * to its owner, and ImpersonationChecker then decides whether that owner may impersonate. An
 * impersonator must name a target and gets back a token whose principal is the target. Anyone else
 * may name only themselves. A target equal to systemAuthentication's principal receives that
 * authentication's authorities.
 */
package com.vmware.spring.security.clientcert.impersonate;

import com.vmware.spring.security.clientcert.ClientCertAuthenticationProvider;
import com.vmware.spring.security.clientcert.ClientCertAuthenticationToken;
import com.vmware.spring.security.clientcert.ClientCertRepo;
import com.vmware.spring.security.clientcert.UserDetails;

import java.security.cert.X509Certificate;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;

public class ImpersonatingClientCertProvider extends ClientCertAuthenticationProvider {

    protected final ImpersonationChecker impersonationChecker;
    /**
     * Principal that gets special treatment: when an impersonator targets it, the result carries
     * these authorities instead of the parent's.
     */
    protected final Authentication systemAuthentication;

    public ImpersonatingClientCertProvider(ClientCertRepo certRepo, Authentication systemAuthentication, ImpersonationChecker checker) {
        this(certRepo, true, systemAuthentication, checker);
    }

    public ImpersonatingClientCertProvider(ClientCertRepo certRepo, boolean failOnUnknownCert, Authentication systemAuthentication, ImpersonationChecker checker) {
        super(certRepo, failOnUnknownCert);
        this.systemAuthentication = systemAuthentication;
        impersonationChecker = checker;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return ImpersonatingClientCertToken.class.isAssignableFrom(authentication);
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {

        ImpersonatingClientCertToken originalAuth = (ImpersonatingClientCertToken) authentication;
        // Null when failOnUnknownCert is false and the certificate is unknown; that null is
        // returned unchanged at the end.
        ClientCertAuthenticationToken result = (ClientCertAuthenticationToken) super.authenticate(authentication);

        if (result != null && result.isAuthenticated()) {

            // The checker is asked about the certificate owner's name, not about the requested
            // target.
            if (impersonationChecker.canImpersonate((String) result.getPrincipal())) {
                //user is impersonating
                if (StringUtils.isBlank(originalAuth.alternativePrincipal)) {
                    // An impersonator must always name a target; a blank or missing header is
                    // rejected.
                    throw new BadCredentialsException("Impersonation denied");
                }
                // Example: system principal "system" and header "system" give principal "system",
                // the certificate owner as alternativePrincipal, and systemAuthentication's
                // authorities.
                if (systemAuthentication != null && systemAuthentication.getPrincipal().equals(originalAuth.alternativePrincipal)) {
                    return new ImpersonatingClientCertToken((String)result.getPrincipal(),
                            originalAuth.alternativePrincipal, (UserDetails) result.getDetails(),
                            systemAuthentication.getAuthorities(), (X509Certificate) result.getCredentials());
                }
                // The roles are swapped: the requested target becomes the principal, and the
                // certificate owner is kept in alternativePrincipal.
                return new ImpersonatingClientCertToken((String)result.getPrincipal(),
                        originalAuth.alternativePrincipal, (UserDetails) result.getDetails(),
                        authorities(result, originalAuth),
                        (X509Certificate) result.getCredentials());
            } else if (StringUtils.isNotBlank(originalAuth.alternativePrincipal) && !result.getPrincipal().equals(originalAuth.alternativePrincipal)) {
                // A non-impersonator naming another user is rejected. Owner "alice" sending header
                // "alice" falls through to an ordinary login.
                throw new BadCredentialsException("Impersonation denied");
            }

            // Ordinary login: no alternative principal, and the principal is the certificate
            // owner.
            return new ImpersonatingClientCertToken(null, (String)result.getPrincipal(),
                    (UserDetails) result.getDetails(),
                    authorities(result, originalAuth),
                    (X509Certificate) result.getCredentials());
        }
        return result;
    }

    /**
     * Hook for tailoring authorities from both tokens; the base keeps what the parent provider
     * granted.
     */
    protected Collection<? extends GrantedAuthority> authorities(ClientCertAuthenticationToken parentAuth,
                                                                 ImpersonatingClientCertToken originalAuth) {
        return parentAuth.getAuthorities();
    }

    public interface ImpersonationChecker {
        /**
         * Decides whether the given user may act on behalf of another user
         * @param username the username
         * @return true if the user is an impersonator
         */
        boolean canImpersonate(String username);
    }
}
