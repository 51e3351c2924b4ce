/*
 * An API token and org, turned into a VcdApiToken at login.
 */
package com.vmware.spring.security.creds;

import com.vmware.spring.security.AuthenticationRequest;

public class VcdApiTokenLoginRequest extends AuthenticationRequest {
    public String apiToken;
    public String org;
}
