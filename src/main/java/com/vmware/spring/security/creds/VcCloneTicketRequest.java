/*
 * A map of tickets under ticketByVc, which the login filter turns into a VcCloneToken.
 */
package com.vmware.spring.security.creds;

import com.vmware.spring.security.AuthenticationRequest;

import java.util.Map;

public class VcCloneTicketRequest extends AuthenticationRequest {
    public Map<String, String> ticketByVc;
}
