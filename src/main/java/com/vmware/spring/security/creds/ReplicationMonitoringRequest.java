package com.vmware.spring.security.creds;

import com.vmware.spring.security.AuthenticationRequest;

/**
 * Carries no field: the TLS client certificate of the request is the credential.
 */
public class ReplicationMonitoringRequest extends AuthenticationRequest {
}
