/*
 * Wraps clone tickets as credentials; the fixed <unused> username only satisfies the base class's
 * non-blank check.
 */
package com.vmware.spring.security.creds.token;

import java.util.Collections;

public class VcCloneToken extends AbstractCredentialsToken {
    public VcCloneToken(Object cloneTickets) {
       super("<unused>", cloneTickets, Collections.emptyList());
    }
}
