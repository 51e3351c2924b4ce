/*
 * Username and credentials token with an empty authority list, left unauthenticated by its base
 * class.
 */
package com.vmware.spring.security.creds.token;

import java.util.Collections;

public class VcdCredentialsToken extends AbstractCredentialsToken {
   public VcdCredentialsToken(String username, Object credentials) {
      super(username, credentials, Collections.emptyList());
   }
}
