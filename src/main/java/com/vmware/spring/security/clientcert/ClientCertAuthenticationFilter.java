/*
 * Authenticates any request that arrives with a TLS client certificate. requiresAuthentication
 * checks the servlet certificate attribute, and attemptAuthentication wraps the first certificate
 * in an unauthenticated token for the authentication manager. On success the superclass stores the
 * result in the security context, and the chain then continues instead of redirecting. Requests
 * without a certificate pass through this filter unchanged.
 */
package com.vmware.spring.security.clientcert;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;

public class ClientCertAuthenticationFilter extends AbstractAuthenticationProcessingFilter {

    public ClientCertAuthenticationFilter(AuthenticationManager authenticationManager) {
        // The superclass needs a pattern, but requiresAuthentication is overridden below, so only
        // the certificate check decides whether this filter acts.
        super("/**");

        setAuthenticationManager(authenticationManager);
        // The request continues down the filter chain after success, so no redirect or response is written here
        setAuthenticationSuccessHandler((request, response, authentication) -> {
        });
    }

    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException, IOException, ServletException {

        X509Certificate[] certs = getCertificates(request);
        // Index 0 is the client's own certificate; the rest of the array is its chain. The null
        // authorities make this an unauthenticated request token.
        ClientCertAuthenticationToken authRequest = new ClientCertAuthenticationToken(null, null, null, certs[0]);

        return this.getAuthenticationManager().authenticate(authRequest);
    }

    @Override
    protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, FilterChain chain,
                                            Authentication authResult) throws IOException, ServletException {
        super.successfulAuthentication(request, response, chain, authResult);
        // The superclass does not continue the chain after success, so without this call the
        // request would end here once the login succeeds.
        chain.doFilter(request, response);
    }



    @Override
    protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {
        X509Certificate[] certs = getCertificates(request);
        // The attribute is null when the connection carried no client certificate, so such
        // requests are skipped.
        return certs != null && certs.length > 0;
    }


    /**
     * The servlet container places the client certificate chain under this standard attribute
     * name.
     */
    public static X509Certificate[] getCertificates(HttpServletRequest request) {
        return (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
    }

}
