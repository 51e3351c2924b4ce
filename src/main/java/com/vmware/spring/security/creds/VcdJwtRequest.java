/*
 * An access token and context, turned into a VcdJwtToken at login.
 */
package com.vmware.spring.security.creds;

import com.vmware.spring.security.AuthenticationRequest;

public class VcdJwtRequest extends AuthenticationRequest {
    public String vcdAccessToken;
    public String context;
}
