// Stand-in for the SSO client library, which no registry serves: a plain token service, not a client of one.
package com.vmware.vlsi.client.sso;

import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.AuthenticationFailedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * Reads its accounts from the endpoint, a properties file with lines "alice@example.local = password,Group1,Group2",
 * and issues bearer tokens for them.
 */
public class HokStsService implements StsService {
   private final URL endpoint;

   public HokStsService(URL endpoint, X509Certificate[] stsCerts, PrivateKey privateKey, X509Certificate cert) {
      this.endpoint = endpoint;
   }

   @Override
   public SamlToken acquireBearer(String username, String password) {
      final Properties accounts = new Properties();
      try (InputStream in = endpoint.openStream()) {
         accounts.load(in);
      } catch (IOException e) {
         throw new UncheckedIOException("The token service at " + endpoint + " cannot be reached", e);
      }
      final String account = accounts.getProperty(username);
      final String[] fields = account == null ? null : account.split(",", 2);
      if (fields == null || !fields[0].trim().equals(password)) {
         throw new IllegalStateException("Token request refused",
               new AuthenticationFailedException("Unknown user or wrong password: " + username));
      }
      return new SamlToken(username, fields.length > 1 ? fields[1] : "", ConfirmationType.BEARER, null);
   }
}
