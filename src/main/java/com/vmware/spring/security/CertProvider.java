/*
 * Supplies an X509Certificate on demand through a single method.
 */
package com.vmware.spring.security;

import java.security.cert.X509Certificate;

public interface CertProvider {
   X509Certificate cert();
}
