/*
 * Local OS user and password, read from localUser and localPassword, become a
 * LocalOsPasswordToken.
 */
package com.vmware.spring.security.creds;

import com.vmware.spring.security.AuthenticationRequest;

public class LocalOsCredentialsRequest extends AuthenticationRequest {
    public String localUser;
    public String localPassword;
}
