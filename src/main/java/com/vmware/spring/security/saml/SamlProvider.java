/*
 * Validates a SamlSpringToken and turns it into an authenticated token for Spring Security. It
 * checks the caller's source IP when an authorizer is set and requires that SSO is configured. It
 * rejects timestamps outside half the nonce TTL and nonces already seen, then parses the SAML
 * string against the STS certificates. For holder-of-key tokens the caller must sign the request
 * fields with the confirmation key, and the nonce is then recorded until a scheduled task drops it
 * after nonceTtl. The upper-cased group names gate access through the optional allowedGroups and
 * become ROLE_ authorities. The principal comes from the override supplier, or else from the token
 * subject.
 */
package com.vmware.spring.security.saml;

import com.vmware.h4.api.error.exceptions.ServiceNotConfiguredException;
import com.vmware.spring.security.SourceIpAuthorizer;
import com.vmware.spring.security.SsoInfoProvider;
import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class SamlProvider implements AuthenticationProvider {
  // The token has a nonce, timestamp and signature itself. This is by design to prevent someone sniffing traffic and resending the events at
  // a later time.
  protected final ConcurrentHashMap<String, Boolean> nonces = new ConcurrentHashMap<>();
  /**
   * In milliseconds. A timestamp may be off by at most half of it, so with 60000 the allowed
   * window is ±30000 ms around now.
   */
  protected final long nonceTtl;
  protected final SsoInfoProvider ssoInfoProvider;
  protected final SourceIpAuthorizer sourceIpAuthorizer;
  protected final ScheduledExecutorService scheduler;
  public final Supplier<Optional<String>> overridePrincipal;
  public final List<String> allowedGroups;

  public SamlProvider(SourceIpAuthorizer sourceIpAuthorizer, long nonceTtl,
                      SsoInfoProvider ssoInfoProvider, ScheduledExecutorService scheduler) {
    // No principal override and no mandatory groups.
    this(sourceIpAuthorizer, nonceTtl, ssoInfoProvider, scheduler, () -> Optional.empty(), null);
  }

  public SamlProvider(SourceIpAuthorizer sourceIpAuthorizer, long nonceTtl,
                      SsoInfoProvider ssoInfoProvider, ScheduledExecutorService scheduler,
                      Supplier<Optional<String>> overridePrincipal, List<String> allowedGroups) {
    this.sourceIpAuthorizer = sourceIpAuthorizer;
    this.nonceTtl = nonceTtl;
    this.ssoInfoProvider = ssoInfoProvider;
    this.scheduler = scheduler;
    this.overridePrincipal = overridePrincipal;
    this.allowedGroups = allowedGroups;
  }

  @Override
  public boolean supports(Class<?> authentication) {
    return SamlSpringToken.class.isAssignableFrom(authentication);
  }

  @Override
  public Authentication authenticate(Authentication authentication) throws AuthenticationException {
    // The authorizer is optional; when present it runs before any token parsing or nonce work.
    if (sourceIpAuthorizer != null) {
      sourceIpAuthorizer.authorize();
    }

    // SSO info supplies the STS certificates that token parsing below depends on.
    if (ssoInfoProvider.ssoInfo() == null) {
      throw new ServiceNotConfiguredException();
    }
    final SamlSpringToken auth = (SamlSpringToken) authentication;

    // The absolute value rejects timestamps too far in the future as well as in the past.
    final long timeDiff = Math.abs(auth.timestamp - System.currentTimeMillis());

    // A nonce is dropped nonceTtl ms after acceptance, and by then its timestamp is at least
    // nonceTtl/2 old, so a later replay of that request fails here instead.
    if (timeDiff > nonceTtl / 2) {
      throw new BadCredentialsException("Invalid timestamp " + auth.timestamp);
    }
    // Cheap early rejection before parsing; the atomic putIfAbsent below is the check that decides
    // under concurrency.
    if (nonces.containsKey(auth.nonce)) {
      throw new BadCredentialsException("Repeated nonce " + auth.nonce);
    }

    final SamlToken token;
    try {
      // Parsing checks the token against the STS certificates, and InvalidTokenException becomes a
      // BadCredentialsException.
      token = new DefaultTokenFactory().parseToken(auth.samlTokenStr, ssoInfoProvider.ssoInfo().getStsCerts());
    } catch (InvalidTokenException e) {
      throw new BadCredentialsException("Invalid token", e);
    }

    // Only holder-of-key tokens get a signature check and have their nonce recorded in the replay
    // map.
    if (ConfirmationType.HOLDER_OF_KEY.equals(token.getConfirmationType())) {
      // The payload is plain string concatenation: token "T", principal "bob", timestamp 1000 and
      // nonce "n" give "Tbob1000n". A null principal contributes the text "null".
      verifySignature(auth.samlTokenStr + auth.principal + auth.timestamp + auth.nonce, auth.signature, token.getConfirmationCertificate().getPublicKey());
      // putIfAbsent is atomic, so when two concurrent requests carry the same nonce, only one of
      // them passes.
      if (nonces.putIfAbsent(auth.nonce, Boolean.TRUE) != null) {
        throw new BadCredentialsException("Repeated nonce " + auth.nonce);
      }
      // Removes the nonce after nonceTtl ms; until then a repeated nonce is refused.
      scheduler.schedule(() -> nonces.remove(auth.nonce), nonceTtl, TimeUnit.MILLISECONDS);
    }

    final List<String> groups = token.getGroupList().stream()
        .map(r -> r.getName().toUpperCase())
        .collect(Collectors.toList());

    // Null or empty means no mandatory group. Otherwise matching ignores case, so a configured
    // "admins" matches the token group "Admins".
    if (allowedGroups != null && !allowedGroups.isEmpty()) {
      allowedGroups.stream()
          .filter(g -> groups.contains(g.toUpperCase()))
          .findFirst().orElseThrow(
          () -> new BadCredentialsException("The user is not part of any of the mandatory groups " + allowedGroups));
    }


    // A group named "Admins" becomes the authority "ROLE_ADMINS".
    final List<GrantedAuthority> roles = groups.stream()
        .map(r -> new SimpleGrantedAuthority("ROLE_" + r))
        .collect(Collectors.toList());

    String principal = token.getSubject().getName() + "@" + token.getSubject().getDomain();

    // The override supplier is queried on every call, and a non-empty value replaces the
    // subject-derived principal.
    return new SamlSpringToken(
        true,
        overridePrincipal.get().orElse(principal),
        auth.samlTokenStr,
        token,
        auth.timestamp,
        auth.nonce,
        auth.signature,
        roles);
  }

  /**
   * Checks a SHA256withRSA signature over the UTF-8 bytes of payload. Invalid Base64 in sigBase64
   * makes the decoder throw IllegalArgumentException, while a failed check or crypto error is
   * reported as BadCredentialsException.
   */
  protected void verifySignature(String payload, String sigBase64, PublicKey key) {
    final byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
    final byte[] signatureBytes = Base64.getDecoder().decode(sigBase64);

    final Signature sig;
    try {
      sig = Signature.getInstance("SHA256withRSA");
      sig.initVerify(key);
      sig.update(payloadBytes);
      if (!sig.verify(signatureBytes)) {
        throw new BadCredentialsException("Signature verification error");
      }
    } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
      throw new BadCredentialsException("Signature verification error", e);
    }
  }
}
