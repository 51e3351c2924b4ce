/*
 * Checks that SecurityHolder reads the principal, authorities and details of the current
 * authentication and throws PermissionDeniedException when there is none. It also checks that
 * nested ImpersonatingSession blocks each install their token and restore the one before when
 * closed.
 */
package com.vmware.spring.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.h4.api.error.exceptions.PermissionDeniedException;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;

class SecurityHolderTest {
   final SecurityHolder holder = new SecurityHolder();

   @Test
   void holderReadsTheCurrentAuthenticationThatSessionsSwapAndRestore() {
      assertThrows(PermissionDeniedException.class, holder::getPrincipal);
      TestingAuthenticationToken alice = new TestingAuthenticationToken("alice", null, "ROLE_A");
      alice.setDetails("details");
      try (ImpersonatingSession outer = new ImpersonatingSession(alice)) {
         try (ImpersonatingSession inner = new ImpersonatingSession(new TestingAuthenticationToken("bob", null))) {
            assertEquals("bob", holder.getPrincipal());
         }
         // Closing the inner session brings the outer token back instead of clearing the context.
         assertEquals("alice", holder.getPrincipal());
         assertEquals(List.of("ROLE_A"), holder.getAuthorities());
         assertEquals("details", holder.getSessionDetails());
      }
      // Once the outer session closes, no authentication remains, just as at the start.
      assertThrows(PermissionDeniedException.class, holder::getAuthorities);
      assertThrows(PermissionDeniedException.class, holder::getSessionDetails);
   }
}
