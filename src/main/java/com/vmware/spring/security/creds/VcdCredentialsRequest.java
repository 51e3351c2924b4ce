/*
 * A user and password, turned into a VcdCredentialsToken at login.
 */
package com.vmware.spring.security.creds;

import com.vmware.spring.security.AuthenticationRequest;

public class VcdCredentialsRequest extends AuthenticationRequest {
    public String vcdUser;
    public String vcdPassword;
}
