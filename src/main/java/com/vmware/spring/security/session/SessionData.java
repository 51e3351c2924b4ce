/*
 * Immutable snapshot of one session: its security context plus creation, last public access and
 * last internal access times in epoch milliseconds. Each touch and logout returns a new instance
 * that keeps the context and creation time. CustomSecurityRepo depends on this when it compares
 * instances by identity before expiring one.
 */
package com.vmware.spring.security.session;

import org.springframework.security.core.context.SecurityContext;

public class SessionData {
  public final SecurityContext securityContext;
  public final long lastPublicAccess;
  public final long lastInternalAccess;
  public final long createdOn;

  public SessionData(SecurityContext securityContext) {
    this.securityContext = securityContext;
    lastPublicAccess = System.currentTimeMillis();
    // -1 means no internal access has happened yet, which lets idle expiry rely on public access
    // alone.
    lastInternalAccess = -1;
    createdOn = lastPublicAccess;
  }

  public SessionData(SecurityContext securityContext, long lastPublicAccess, long lastInternalAccess, long createdOn) {
    this.securityContext = securityContext;
    this.lastPublicAccess = lastPublicAccess;
    this.lastInternalAccess = lastInternalAccess;
    this.createdOn = createdOn;
  }

  public SessionData touchPublicAccess() {
    return new SessionData(securityContext, System.currentTimeMillis(), lastInternalAccess, createdOn);
  }

  public SessionData touchInternalAccess() {
    return new SessionData(securityContext, lastPublicAccess, System.currentTimeMillis(), createdOn);
  }

  public SessionData logout() {
    // -1 marks the session logged out. CustomSecurityRepo treats any value not greater than 0 as
    // inactive for public loads.
    return new SessionData(securityContext, -1, lastInternalAccess, createdOn);
  }
}
