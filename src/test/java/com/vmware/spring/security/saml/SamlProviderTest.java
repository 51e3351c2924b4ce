/*
 * Tests SAML logins in which the caller presents an STS-signed holder-of-key token together with a
 * timestamp, a nonce and a signature over them made with the holder's private key. Keys for the
 * STS and the holder are created once. Each test gets its own single-thread scheduler, which is
 * handed to the providers and shut down afterwards. The tests check role mapping, refusal of
 * stale, replayed, wrongly signed, forged and group-excluded requests, and the impersonation
 * rules.
 */
package com.vmware.spring.security.saml;

import static com.vmware.spring.security.TestSupport.cert;
import static com.vmware.spring.security.TestSupport.keyPair;
import static com.vmware.spring.security.TestSupport.post;
import static com.vmware.spring.security.TestSupport.sign;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vmware.spring.security.TestSupport.Login;
import com.vmware.vlsi.client.SsoInfo;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.authority.AuthorityUtils;

class SamlProviderTest {
  /**
   * Lifetime in milliseconds passed to both providers; the stale-request check sets its timestamp
   * relative to it.
   */
  static final long TTL = 60000;
  static KeyPair stsKeys;
  static KeyPair holderKeys;
  static X509Certificate holderCert;
  static SsoInfo ssoInfo;
  /**
   * JUnit creates a test instance per method by default, so each test gets a new scheduler, and
   * the AfterEach stops it.
   */
  final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

  @BeforeAll
  static void keys() throws Exception {
    stsKeys = keyPair();
    holderKeys = keyPair();
    holderCert = cert("holder", holderKeys);
    // The endpoint is left null, and the single STS certificate is the one whose key signs the
    // valid tokens.
    ssoInfo = new SsoInfo(null, new X509Certificate[] { cert("sts", stsKeys) });
  }

  @AfterEach
  void stop() {
    scheduler.shutdownNow();
  }

  /**
   * A holder-of-key token in the stand-in's form, signed by the given key.
   */
  static String token(PrivateKey signer, String subject, String groups) throws Exception {
    // The certificate entry binds the token to holderCert, so only requests signed with holderKeys
    // should pass the holder-of-key check.
    String text = "subject=" + subject + "\ngroups=" + groups + "\nconfirmation=HOLDER_OF_KEY\ncertificate="
        + Base64.getEncoder().encodeToString(holderCert.getEncoded()) + "\n";
    // The signature covers the raw properties text, not its Base64 form, because
    // DefaultTokenFactory decodes the first part before verifying it.
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "." + sign(signer, text);
  }

  static Login login(AuthenticationProvider provider, String principal, String token, long timestamp, String nonce,
                     PrivateKey requestSigner) throws Exception {
    // The request signature covers token, principal, timestamp and nonce concatenated in that
    // order. A null principal contributes the text "null" to that string.
    return post(new ProviderManager(provider), null, "type", "SamlRequest", "principal", principal, "samlToken", token,
        "timestamp", timestamp, "nonce", nonce, "signature", sign(requestSigner, token + principal + timestamp + nonce));
  }

  static Login login(AuthenticationProvider provider, String principal, String subject, String groups) throws Exception {
    // A current timestamp and a random nonce make each call a new request that is neither stale
    // nor replayed.
    return login(provider, principal, token(stsKeys.getPrivate(), subject, groups), System.currentTimeMillis(),
        UUID.randomUUID().toString(), holderKeys.getPrivate());
  }

  SamlProvider saml(List<String> allowedGroups) {
    // A null group list puts no group restriction on logins, as the first tests show.
    return new SamlProvider(null, TTL, () -> ssoInfo, scheduler, Optional::empty, allowedGroups);
  }

  @Test
  void verifiedTokenLogsInAsNameAtDomainWithARolePerGroup() throws Exception {
    Login login = login(saml(null), null, "alice@example.local", "Admins,Ops");
    assertEquals("alice@example.local", login.result.getName());
    assertEquals(Set.of("ROLE_ADMINS", "ROLE_OPS"), AuthorityUtils.authorityListToSet(login.result.getAuthorities()));
  }

  @Test
  void staleReplayedForgedOrOutsideRequestsAreRefused() throws Exception {
    SamlProvider provider = saml(null);
    String token = token(stsKeys.getPrivate(), "alice@example.local", "Admins");
    long now = System.currentTimeMillis();
    PrivateKey holder = holderKeys.getPrivate();
    // With a TTL of 60000 the timestamp is 35000 ms old, and the provider is expected to refuse a
    // request that far in the past.
    assertInstanceOf(BadCredentialsException.class, login(provider, null, token, now - TTL / 2 - 5000, "n1", holder).failure);

    // The nonce n2 succeeds once and is refused when reused.
    assertNull(login(provider, null, token, now, "n2", holder).failure);
    assertInstanceOf(BadCredentialsException.class, login(provider, null, token, now, "n2", holder).failure);

    // A request signed with the STS key instead of the holder's key is refused. That failure does
    // not use up n3, since a correctly signed retry with it succeeds.
    assertInstanceOf(BadCredentialsException.class, login(provider, null, token, now, "n3", stsKeys.getPrivate()).failure);
    assertNull(login(provider, null, token, now, "n3", holder).failure);

    // This token is signed with the holder's key rather than the STS key, so the token itself
    // fails verification.
    String forged = token(holder, "alice@example.local", "Admins");
    assertInstanceOf(BadCredentialsException.class, login(provider, null, forged, now, "n4", holder).failure);

    // Allowed groups are expected to match regardless of case: the group Admins passes the list
    // "admins" but not "operators".
    assertInstanceOf(BadCredentialsException.class, login(saml(List.of("operators")), null, "alice@example.local", "Admins").failure);
    assertNull(login(saml(List.of("admins")), null, "alice@example.local", "Admins").failure);
  }

  ImpersonatingSamlProvider impersonating() {
    // carol is listed by name and IMPERSONATORS by group. The users set names the groups whose
    // members may log in as themselves.
    return new ImpersonatingSamlProvider(null, TTL, () -> ssoInfo, scheduler, new String[] { "carol@example.local" },
        new String[] { "IMPERSONATORS" }, Set.of("users"), Optional::empty);
  }

  @Test
  void impersonatorsLogInAsTheRequestedPrincipal() throws Exception {
    for (Login login : new Login[] { login(impersonating(), "bob", "admin@example.local", "Impersonators"),
        login(impersonating(), "bob", "carol@example.local", "Users") }) {
      assertEquals("bob", login.result.getName());
      // Whoever does the impersonating, bob receives only ROLE_EVERYONE.
      assertEquals(Set.of("ROLE_EVERYONE"), AuthorityUtils.authorityListToSet(login.result.getAuthorities()));
    }
  }

  @Test
  void othersAndUsersOutsideTheNonAdminGroupsAreRefused() throws Exception {
    // dave is in Users, so he may log in as himself but not as bob. erin is in Guests only and is
    // refused even without a principal.
    assertInstanceOf(BadCredentialsException.class, login(impersonating(), "bob", "dave@example.local", "Users").failure);
    assertEquals("dave@example.local", login(impersonating(), null, "dave@example.local", "Users").result.getName());
    assertInstanceOf(BadCredentialsException.class, login(impersonating(), null, "erin@example.local", "Guests").failure);
  }
}
