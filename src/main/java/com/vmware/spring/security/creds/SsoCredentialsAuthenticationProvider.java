/*
 * Authenticates a username and password against an SSO token service. It runs the optional
 * source-IP check, confirms SSO is configured and rejects blank input. It then asks a
 * holder-of-key STS client, built from the SSO info, private key and certificate, to issue a
 * bearer SAML token for those credentials. The result carries that SAML token as credentials,
 * authorities derived from it by the group authority provider, and either an override principal or
 * the token subject as name@domain.
 */
package com.vmware.spring.security.creds;

import com.vmware.h4.api.error.exceptions.ServiceNotConfiguredException;
import com.vmware.spring.security.CertProvider;
import com.vmware.spring.security.PrivateKeyProvider;
import com.vmware.spring.security.SourceIpAuthorizer;
import com.vmware.spring.security.SsoInfoProvider;
import com.vmware.spring.security.creds.token.CredentialsSpringToken;
import com.vmware.spring.security.exceptions.AuthenticationInfrastructureFailure;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.AuthenticationFailedException;
import com.vmware.vlsi.client.SsoInfo;
import com.vmware.vlsi.client.sso.HokStsService;
import com.vmware.vlsi.client.sso.StsService;

import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class SsoCredentialsAuthenticationProvider implements AuthenticationProvider {
   private static final Logger log = LoggerFactory.getLogger(SsoCredentialsAuthenticationProvider.class);

   protected final SsoInfoProvider ssoInfoProvider;
   protected final PrivateKeyProvider privateKeyProvider;
   protected final CertProvider certProvider;
   protected final SourceIpAuthorizer sourceIpAuthorizer;
   protected final Supplier<Optional<String>> overridePrincipal;
   protected final SsoGroupAuthorityProvider authorityProvider;

   public SsoCredentialsAuthenticationProvider(SourceIpAuthorizer sourceIpAuthorizer,
         SsoInfoProvider ssoInfoProvider, PrivateKeyProvider privateKeyProvider, CertProvider certProvider,
         Supplier<Optional<String>> overridePrincipal, SsoGroupAuthorityProvider authorityProvider) {

      this.sourceIpAuthorizer = sourceIpAuthorizer;
      this.ssoInfoProvider = ssoInfoProvider;
      this.privateKeyProvider = privateKeyProvider;
      this.certProvider = certProvider;
      this.overridePrincipal = overridePrincipal;
      this.authorityProvider = authorityProvider;
   }

   @Override
   public boolean supports(Class<?> authentication) {
      return CredentialsSpringToken.class.isAssignableFrom(authentication);
   }

   @Override
   public Authentication authenticate(Authentication authentication) throws AuthenticationException {
      // Runs first, so a rejected source address fails before SSO settings or credentials are
      // examined; a null authorizer disables the check.
      if (sourceIpAuthorizer != null) {
         sourceIpAuthorizer.authorize();
      }
      // Without SSO info there is no STS endpoint to call, so the request fails as a configuration
      // error rather than as bad credentials.
      if (ssoInfoProvider.ssoInfo() == null) {
         throw new ServiceNotConfiguredException();
      }

      UsernamePasswordAuthenticationToken token = (UsernamePasswordAuthenticationToken) authentication;
      log.debug("Attempting to authenticate principal: {}", token.getPrincipal());

      // Whitespace-only values count as missing, e.g. a password of three spaces is rejected here
      // without contacting the STS.
      if (token.getPrincipal() == null || ((String) token.getPrincipal()).trim().isEmpty()
            || token.getCredentials() == null || ((String) token.getCredentials()).trim().isEmpty()) {
         throw new BadCredentialsException("Login failed - missing SSO token");
      }

      SsoInfo ssoInfo = ssoInfoProvider.ssoInfo();
      // A new STS client is built for every attempt from the current SSO info, private key and
      // certificate.
      StsService stsService = new HokStsService(ssoInfo.getStsEndpoint(), ssoInfo.getStsCerts(),
            privateKeyProvider.privateKey(), certProvider.cert());
      SamlToken ssoToken;
      try {
         ssoToken = stsService.acquireBearer((String) token.getPrincipal(), (String) token.getCredentials());
      } catch(Exception e) {
         // Only a wrapped AuthenticationFailedException means wrong credentials; any other
         // failure, such as an unreachable STS, becomes an infrastructure failure so callers can
         // tell the two apart.
         if (e.getCause() != null && e.getCause() instanceof AuthenticationFailedException) {
            log.warn("SSO authentication failure", e.getCause());
            throw new BadCredentialsException("Login failed", e);
         } else {
            log.warn("Unable to obtain SSO token", e);
            throw new AuthenticationInfrastructureFailure("Unable to obtain SSO token", e);
         }
      }

      String principal = ssoToken.getSubject().getName() + "@" + ssoToken.getSubject().getDomain();

      // The SAML token replaces the password as credentials, and a non-empty value from the
      // override supplier takes precedence over the derived principal.
      return new UsernamePasswordAuthenticationToken(overridePrincipal.get().orElse(principal),
            ssoToken, authorityProvider.get(ssoToken));
   }
}
