// Stand-in for the SSO client library, which no registry serves: only the members this library calls.
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;

/**
 * Parses the stand-in's token: the Base64 of a properties text with the keys subject (name@domain), groups
 * (comma-separated), confirmation (HOLDER_OF_KEY or BEARER) and, for HOLDER_OF_KEY, certificate (Base64 DER),
 * then ".", then the Base64 SHA256withRSA signature of that text by the STS's key.
 */
public class DefaultTokenFactory {

   public SamlToken parseToken(String token, X509Certificate[] stsCerts) throws InvalidTokenException {
      try {
         final String[] parts = token.split("\\.");
         if (parts.length != 2) {
            throw new InvalidTokenException("Malformed token");
         }
         final byte[] text = Base64.getDecoder().decode(parts[0]);
         if (!signedByOneOf(text, Base64.getDecoder().decode(parts[1]), stsCerts)) {
            throw new InvalidTokenException("The token is not signed by the STS");
         }
         final Properties props = new Properties();
         props.load(new StringReader(new String(text, StandardCharsets.UTF_8)));
         final ConfirmationType type = ConfirmationType.valueOf(props.getProperty("confirmation"));
         X509Certificate cert = null;
         if (type == ConfirmationType.HOLDER_OF_KEY) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                  new ByteArrayInputStream(Base64.getDecoder().decode(props.getProperty("certificate"))));
         }
         return new SamlToken(props.getProperty("subject"), props.getProperty("groups", ""), type, cert);
      } catch (InvalidTokenException e) {
         throw e;
      } catch (Exception e) {
         throw new InvalidTokenException("Malformed token", e);
      }
   }

   private static boolean signedByOneOf(byte[] text, byte[] signature, X509Certificate[] stsCerts) throws Exception {
      for (X509Certificate cert : stsCerts) {
         final Signature sig = Signature.getInstance("SHA256withRSA");
         sig.initVerify(cert.getPublicKey());
         sig.update(text);
         if (sig.verify(signature)) {
            return true;
         }
      }
      return false;
   }
}
