/*
 * Carries an API access token as credentials plus an org value; <unused> only passes the base
 * non-blank check.
 */
package com.vmware.spring.security.creds.token;

import java.util.Collections;

public class VcdApiToken extends AbstractCredentialsToken {
    public final String org;

    public VcdApiToken(String accessToken, String org) {
       super("<unused>", accessToken, Collections.emptyList());
       this.org = org;
    }
}
