package com.vmware.spring.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom trust manager that accepts any client certificate and reports no accepted issuers.
 */
public class LenientTrustManager implements X509TrustManager
{
   private static final Logger log = LoggerFactory.getLogger(LenientTrustManager.class);
   private final X509Certificate[] ACCEPTED_ISSUERS = {};

   /**
    * Accept anything, regardless of the certificate or chain of certificates provided; the chain is only logged at trace level
    */
   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
   {
      if (log.isTraceEnabled()) {
         log.trace("checkClientTrusted {}", Arrays.toString(chain));
      }
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
   {
      log.error("checkServerTrusted should never be called!");
      throw new CertificateException("Server certificate chains are not accepted by this trust manager");
   }

   @Override
   public X509Certificate[] getAcceptedIssuers()
   {
      return ACCEPTED_ISSUERS;
   }
}
