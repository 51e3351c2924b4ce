/*
 * Authentication token identified by an organisation and an X.509 certificate instead of a
 * username; the certificate is exposed as credentials.
 */
package com.vmware.spring.security.creds.token;

import java.security.cert.X509Certificate;
import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class ReplicationMonitoringToken extends AbstractAuthenticationToken {
   public final String org;
   public final X509Certificate certificate;

   public ReplicationMonitoringToken(String org, X509Certificate certificate, Collection<? extends GrantedAuthority> authorities) {
      super(authorities);
      this.org = org;
      this.certificate = certificate;
   }

   @Override
   public Object getCredentials() {
      return certificate;
   }

   @Override
   public Object getPrincipal() {
      // There is no principal object; the identity is carried by org and certificate.
      return null;
   }
}
