/*
 * Base type of the login bodies that JsonCredentialsAuthenticationFilter reads. The filter turns
 * each registered subclass into its own authentication token, so adding a login kind means adding
 * a subclass here and to the list below.
 */
package com.vmware.spring.security;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.spring.security.creds.LocalOsCredentialsRequest;
import com.vmware.spring.security.creds.ReplicationMonitoringRequest;
import com.vmware.spring.security.creds.VcCloneTicketRequest;
import com.vmware.spring.security.creds.VcdApiTokenLoginRequest;
import com.vmware.spring.security.creds.VcdCredentialsRequest;
import com.vmware.spring.security.creds.VcdJwtRequest;
import com.vmware.spring.security.saml.CredentialsRequest;
import com.vmware.spring.security.saml.SamlRequest;

/**
 * The JSON login body. Its "type" property, the simple name of a subclass, picks the concrete class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
   // A name missing from this list cannot be read. An unknown type such as NoSuchRequest fails
   // before any token is built, and the login ends with BadCredentialsException and 401.
   @JsonSubTypes.Type(SamlRequest.class),
   @JsonSubTypes.Type(CredentialsRequest.class),
   @JsonSubTypes.Type(LocalOsCredentialsRequest.class),
   @JsonSubTypes.Type(VcdJwtRequest.class),
   @JsonSubTypes.Type(VcdCredentialsRequest.class),
   @JsonSubTypes.Type(VcdApiTokenLoginRequest.class),
   @JsonSubTypes.Type(VcCloneTicketRequest.class),
   @JsonSubTypes.Type(ReplicationMonitoringRequest.class)
})
public abstract class AuthenticationRequest {
}
