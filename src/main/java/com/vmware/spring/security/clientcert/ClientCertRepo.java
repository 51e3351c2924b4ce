/*
 * Maps a client certificate to its user; returning null tells the provider the certificate is
 * unknown.
 */
package com.vmware.spring.security.clientcert;

import java.security.cert.X509Certificate;

public interface ClientCertRepo {
    UserDetails find(X509Certificate cert);
}
