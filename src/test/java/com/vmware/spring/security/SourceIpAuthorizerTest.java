/*
 * Checks that SourceIpAuthorizer rules survive rendering and parsing again. It also checks that
 * authorize admits an address only when an allow rule matches it and no deny rule does.
 */
package com.vmware.spring.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class SourceIpAuthorizerTest {
   static final List<SourceIpAuthorizer.Rule> rules = SourceIpAuthorizer.parseRules("10.0.0.0/8, !10.1.0.0/16");
   static final SourceIpAuthorizer authorizer = new SourceIpAuthorizer() {
      @Override
      public void authorize() {
         authorize(rules, () -> new BadCredentialsException("source"));
      }
   };

   @AfterEach
   void reset() {
      RequestContextHolder.resetRequestAttributes();
   }

   /**
    * Binds a mock request with the given remote address to the thread, where authorize reads the
    * source address.
    */
   static void from(String address) {
      MockHttpServletRequest request = new MockHttpServletRequest();
      request.setRemoteAddr(address);
      RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
   }

   @Test
   void rulesParseAndRenderBack() {
      assertFalse(rules.get(1).isPositive);
      // Rendering drops the space in the parsed text and keeps the ! of a deny rule.
      assertEquals("10.0.0.0/8,!10.1.0.0/16", SourceIpAuthorizer.renderRules(rules));
      final List<SourceIpAuthorizer.Rule> deny = List.of(new SourceIpAuthorizer.Rule(false, "10.1.0.0/16"));
      assertFalse(SourceIpAuthorizer.parseRules(SourceIpAuthorizer.renderRules(deny)).get(0).isPositive);
   }

   @Test
   void onlyAPositiveMatchWithoutANegativeOnePasses() {
      from("10.2.0.1");
      authorizer.authorize();
      from("10.1.0.1");
      assertThrows(BadCredentialsException.class, authorizer::authorize);
      from("192.168.0.1");
      assertThrows(BadCredentialsException.class, authorizer::authorize);
   }
}
