/*
 * Carries an access token as credentials plus a context string; the <unused> username merely
 * satisfies the base non-blank check.
 */
package com.vmware.spring.security.creds.token;

import java.util.Collections;

public class VcdJwtToken extends AbstractCredentialsToken {
    public final String context;

    public VcdJwtToken(String accessToken, String context) {
       super("<unused>", accessToken, Collections.emptyList());
       this.context = context;
    }
}
