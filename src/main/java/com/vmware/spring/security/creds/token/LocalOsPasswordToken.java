/*
 * Username and password token with no authorities; CredentialsAuthenticationProvider's public
 * constructors accept only this type.
 */
package com.vmware.spring.security.creds.token;

import java.util.Collections;

public class LocalOsPasswordToken extends AbstractCredentialsToken {
   public LocalOsPasswordToken(String username, Object credentials) {
      super(username, credentials, Collections.emptyList());
   }
}
