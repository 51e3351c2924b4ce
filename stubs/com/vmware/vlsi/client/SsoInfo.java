// Stand-in for the SSO client library, which no registry serves: only the members this library calls.
package com.vmware.vlsi.client;

import java.net.URL;
import java.security.cert.X509Certificate;

public class SsoInfo {
   private final URL stsEndpoint;
   private final X509Certificate[] stsCerts;

   public SsoInfo(URL stsEndpoint, X509Certificate[] stsCerts) {
      this.stsEndpoint = stsEndpoint;
      this.stsCerts = stsCerts;
   }

   public URL getStsEndpoint() {
      return stsEndpoint;
   }

   public X509Certificate[] getStsCerts() {
      return stsCerts;
   }
}
