/*
 * Authenticates a username and password for LocalOsPasswordToken requests through a pluggable
 * GenericCredentialsAuthenticator. After the optional source-IP check and a blank-input check, the
 * authenticator returns the granted roles. The provider then builds an authenticated token whose
 * principal is the override value if one is supplied, otherwise the submitted username.
 */
package com.vmware.spring.security.creds.generic;

import com.vmware.spring.security.SourceIpAuthorizer;
import com.vmware.spring.security.creds.token.LocalOsPasswordToken;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;

public class CredentialsAuthenticationProvider implements AuthenticationProvider {
   private static final Logger log = LoggerFactory.getLogger(CredentialsAuthenticationProvider.class);

   /**
    * Both public constructors set this to LocalOsPasswordToken, so supports accepts only that
    * class and its subclasses.
    */
   protected final Class<? extends UsernamePasswordAuthenticationToken> supportedTokenClass;
   protected final GenericCredentialsAuthenticator authenticator;
   protected final SourceIpAuthorizer sourceIpAuthorizer;
   protected final Supplier<Optional<String>> overridePrincipal;

   public CredentialsAuthenticationProvider(SourceIpAuthorizer sourceIpAuthorizer,
         GenericCredentialsAuthenticator authenticator) {
      // With no override supplier given, the principal always stays the submitted username.
      this(sourceIpAuthorizer, authenticator, LocalOsPasswordToken.class, () -> Optional.empty());
   }

   public CredentialsAuthenticationProvider(SourceIpAuthorizer sourceIpAuthorizer,
         GenericCredentialsAuthenticator authenticator, Supplier<Optional<String>> overridePrincipal) {
      this(sourceIpAuthorizer, authenticator, LocalOsPasswordToken.class, overridePrincipal);
   }

   private CredentialsAuthenticationProvider(SourceIpAuthorizer sourceIpAuthorizer,
         GenericCredentialsAuthenticator authenticator,
         Class<? extends UsernamePasswordAuthenticationToken> supportedTokenClass,
         Supplier<Optional<String>> overridePrincipal) {
      this.sourceIpAuthorizer = sourceIpAuthorizer;
      this.authenticator = authenticator;
      this.supportedTokenClass = supportedTokenClass;
      this.overridePrincipal = overridePrincipal;
   }

   @Override
   public boolean supports(Class<?> authentication) {
      return supportedTokenClass.isAssignableFrom(authentication);
   }

   @Override
   public Authentication authenticate(Authentication authentication) throws AuthenticationException {
      // A null authorizer skips the source-IP check; otherwise it runs before credentials are
      // examined.
      if (sourceIpAuthorizer != null) {
         sourceIpAuthorizer.authorize();
      }

      UsernamePasswordAuthenticationToken token = (UsernamePasswordAuthenticationToken) authentication;
      log.debug("Attempting to authenticate local user: {}", token.getPrincipal());

      // A whitespace-only username or password is rejected before the authenticator is called.
      if (token.getPrincipal() == null || ((String) token.getPrincipal()).trim().isEmpty()
            || token.getCredentials() == null || ((String) token.getCredentials()).trim().isEmpty()) {
         throw new BadCredentialsException("Missing username or password");
      }

      Collection<? extends GrantedAuthority> roles;
      // Any exception from the authenticator, whatever its cause, becomes a
      // BadCredentialsException, so every failure here reaches the caller as a failed login; the
      // original is kept as the cause.
      try {
         roles = authenticator.authenticate((String) token.getPrincipal(), (String) token.getCredentials());
      } catch (Exception e) {
         throw new BadCredentialsException("Login failed", e);
      }

      // The password is not carried forward: the authenticated token holds the fixed string
      // <censored> as credentials, together with the roles the authenticator returned.
      return new UsernamePasswordAuthenticationToken(overridePrincipal.get().orElse((String) token.getPrincipal()),
            "<censored>", roles);
   }
}
