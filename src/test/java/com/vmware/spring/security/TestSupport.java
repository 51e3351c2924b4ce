/*
 * Helpers shared by the security tests. keyPair, cert and sign make RSA keys, self-signed
 * certificates and Base64 signatures at run time, so no key material is stored with the tests.
 * post builds a JSON body from name and value pairs and runs it through RequestContextFilter and a
 * fresh JsonCredentialsAuthenticationFilter, the order the server chain uses. It returns a Login
 * that holds what the filter's listener reported together with the mock request and response.
 */
package com.vmware.spring.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.spring.security.creds.JsonCredentialsAuthenticationFilter;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.web.filter.RequestContextFilter;

/**
 * Keys, certificates and signatures made at test time, and a JSON login through the filter.
 */
public class TestSupport {
   public static KeyPair keyPair() throws Exception {
      final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
   }

   /**
    * Issuer and subject share the name, so the certificate is self-signed. The serial is the
    * current millisecond, and validity runs from 60000 ms before now to 3600000 ms after.
    */
   public static X509Certificate cert(String cn, KeyPair keyPair) throws Exception {
      final X500Name name = new X500Name("CN=" + cn);
      final long now = System.currentTimeMillis();
      return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
            new Date(now - 60000), new Date(now + 3600000), name, keyPair.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
   }

   /**
    * Signs the UTF-8 bytes of the text with SHA256withRSA and returns the signature in Base64.
    */
   public static String sign(PrivateKey key, String text) throws Exception {
      final Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initSign(key);
      signature.update(text.getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(signature.sign());
   }

   /**
    * What the filter's listener heard of one login.
    */
   public static class Login {
      /**
       * Filled in by the listener; token stays null when the body could not be read into a
       * request.
       */
      public Authentication token;
      public Authentication result;
      public Exception failure;
      public final MockHttpServletRequest request = new MockHttpServletRequest("POST", "/sessions");
      public final MockHttpServletResponse response = new MockHttpServletResponse();
   }

   /**
    * Posts a JSON body of the given field names and values, with the client certificate if there is one, through
    * RequestContextFilter and JsonCredentialsAuthenticationFilter to the manager.
    */
   public static Login post(AuthenticationManager manager, X509Certificate clientCert, Object... fields) throws Exception {
      // Fields alternate name and value; the LinkedHashMap keeps their order, and an odd count
      // throws ArrayIndexOutOfBoundsException.
      final Map<String, Object> body = new LinkedHashMap<>();
      for (int i = 0; i < fields.length; i += 2) {
         body.put((String) fields[i], fields[i + 1]);
      }
      final Login login = new Login();
      final JsonCredentialsAuthenticationFilter filter = new JsonCredentialsAuthenticationFilter(manager, new RandomUtil(),
            new ObjectMapper(), (token, result, failure) -> {
               login.token = token;
               login.result = result;
               login.failure = failure;
            });
      // Set by hand because the mock does not derive the servlet path from the URI.
      login.request.setServletPath("/sessions");
      login.request.setContentType("application/json");
      login.request.setContent(new ObjectMapper().writeValueAsBytes(body));
      // Same attribute Jetty fills from the TLS handshake; without it, a
      // ReplicationMonitoringRequest fails with MissingClientCertificateException.
      if (clientCert != null) {
         login.request.setAttribute("javax.servlet.request.X509Certificate", new X509Certificate[] { clientCert });
      }
      // Only runtime exceptions are caught here; a checked exception from the chain still fails
      // the calling test.
      try {
         new RequestContextFilter().doFilter(login.request, login.response,
               (request, response) -> filter.doFilter(request, response, new MockFilterChain()));
      } catch (RuntimeException e) {
         // the listener has heard it
      }
      return login;
   }
}
