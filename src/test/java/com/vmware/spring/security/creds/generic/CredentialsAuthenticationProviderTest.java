/*
 * Checks the generic credentials provider with a lambda authenticator that accepts only the
 * password pw and grants ROLE_OPERATOR. Each login posts a LocalOsCredentialsRequest for user
 * alice through a ProviderManager, and the tests check the resulting name and authorities or the
 * failure and its cause.
 */
package com.vmware.spring.security.creds.generic;

import static com.vmware.spring.security.TestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.vmware.spring.security.TestSupport.Login;

import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.authority.AuthorityUtils;

class CredentialsAuthenticationProviderTest {
   /**
    * Rejection is signalled by throwing, and the test below expects the provider to wrap that
    * exception as the cause of a BadCredentialsException.
    */
   static final GenericCredentialsAuthenticator authenticator = (username, password) -> {
      if (!password.equals("pw")) {
         throw new IllegalStateException("wrong password");
      }
      return AuthorityUtils.createAuthorityList("ROLE_OPERATOR");
   };

   static Login login(CredentialsAuthenticationProvider provider, String password) throws Exception {
      return post(new ProviderManager(provider), null, "type", "LocalOsCredentialsRequest", "localUser", "alice", "localPassword", password);
   }

   @Test
   void passwordGivesTheAuthenticatorsAuthorities() throws Exception {
      Login login = login(new CredentialsAuthenticationProvider(null, authenticator), "pw");
      assertEquals("alice", login.result.getName());
      assertEquals(Set.of("ROLE_OPERATOR"), AuthorityUtils.authorityListToSet(login.result.getAuthorities()));

      // The third argument supplies a name, and a present value is expected to replace the
      // submitted user alice.
      Login overridden = login(new CredentialsAuthenticationProvider(null, authenticator, () -> Optional.of("admin")), "pw");
      assertEquals("admin", overridden.result.getName());
   }

   @Test
   void blankOrRejectedPasswordIsRefused() throws Exception {
      // This authenticator fails the test if it is ever called, which shows that a whitespace-only
      // password is refused before the authenticator is consulted.
      CredentialsAuthenticationProvider provider = new CredentialsAuthenticationProvider(null, (username, password) -> {
         throw new AssertionError("the authenticator is not asked for a blank password");
      });
      assertInstanceOf(BadCredentialsException.class, login(provider, " ").failure);

      Login rejected = login(new CredentialsAuthenticationProvider(null, authenticator), "nope");
      assertInstanceOf(BadCredentialsException.class, rejected.failure);
      assertInstanceOf(IllegalStateException.class, rejected.failure.getCause());
   }
}
