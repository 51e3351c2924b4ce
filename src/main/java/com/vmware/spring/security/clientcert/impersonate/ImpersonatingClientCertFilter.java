/*
 * Certificate filter that also reads the On-Behalf-Of header, so a certificate holder can ask to
 * act as another user. The header value travels as alternativePrincipal to
 * ImpersonatingClientCertProvider.
 */
package com.vmware.spring.security.clientcert.impersonate;

import com.vmware.spring.security.clientcert.ClientCertAuthenticationFilter;

import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class ImpersonatingClientCertFilter extends ClientCertAuthenticationFilter {

    final public static String ON_BEHALF_OF = "On-Behalf-Of";

    public ImpersonatingClientCertFilter(AuthenticationManager authenticationManager) {
        super(authenticationManager);
    }


    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
        X509Certificate[] certs = getCertificates(request);
        // A missing header gives a null alternativePrincipal, which the provider treats like a
        // blank one: no other user is requested.
        ImpersonatingClientCertToken authRequest = new ImpersonatingClientCertToken(request.getHeader(ON_BEHALF_OF), null, null, null, certs[0]);
        return this.getAuthenticationManager().authenticate(authRequest);
    }
}
