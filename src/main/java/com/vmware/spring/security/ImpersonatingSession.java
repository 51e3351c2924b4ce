/*
 * Runs code under a given Authentication by replacing the thread's SecurityContext in the
 * constructor and reinstating the saved one in close, which fits try-with-resources on one thread.
 */
package com.vmware.spring.security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class ImpersonatingSession implements AutoCloseable {
   private static final Logger log = LoggerFactory.getLogger(ImpersonatingSession.class);
   private final SecurityContext formerContext;

   public ImpersonatingSession(Authentication auth) {
      // The former context is captured before the swap so close can restore it; nested sessions
      // unwind correctly only when closed in reverse order.
      formerContext = SecurityContextHolder.getContext();
      log.trace("Running under impersonated session for user: {}", auth == null ? null : auth.getPrincipal());
      final SecurityContext newContext = SecurityContextHolder.createEmptyContext();
      newContext.setAuthentication(auth);
      SecurityContextHolder.setContext(newContext);
   }

   @Override public void close() {
      if (log.isTraceEnabled()) {
         final Authentication formerAuth = formerContext == null ? null : formerContext.getAuthentication();
         log.trace("Resetting original session for user: {}", formerAuth != null ? formerAuth.getPrincipal() : "<none>");
      }
      SecurityContextHolder.setContext(formerContext);
   }
}
