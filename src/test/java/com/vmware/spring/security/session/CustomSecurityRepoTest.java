/*
 * Tests the token-keyed session repository. The tests cover saving a context under the request's
 * session-token attribute, loading it back through the X-VCAV-Auth header, forgetting it, and the
 * sweep that expires sessions. Each test shares a single-thread executor, a list collecting the
 * tokens of expired sessions, and one timestamp taken at construction, from which hand-built
 * SessionData times are offset.
 */
package com.vmware.spring.security.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.context.HttpRequestResponseHolder;

class CustomSecurityRepoTest {
  final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
  /**
   * The repository's expiry callback appends each expired token here.
   */
  final List<String> expired = new ArrayList<>();
  final SecurityContext context = SecurityContextHolder.createEmptyContext();
  /**
   * A single base time keeps the offsets of the hand-built sessions exact relative to each other.
   */
  final long now = System.currentTimeMillis();

  @AfterEach
  void stop() {
    executor.shutdownNow();
  }

  CustomSecurityRepo repo(long sessionTimeout, long maxAge) {
    context.setAuthentication(new TestingAuthenticationToken("alice", null));
    return new CustomSecurityRepo(executor, sessionTimeout, maxAge, expired::add);
  }

  static MockHttpServletRequest request(String token) {
    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/whoami");
    request.addHeader("X-VCAV-Auth", token);
    return request;
  }

  static Authentication load(CustomSecurityRepo repo, String token) {
    return repo.loadContext(new HttpRequestResponseHolder(request(token), new MockHttpServletResponse())).getAuthentication();
  }

  @Test
  void savedSessionLoadsUntilItIsForgotten() {
    CustomSecurityRepo repo = repo(60000, 60000);
    MockHttpServletRequest login = new MockHttpServletRequest("POST", "/sessions");
    // When saving, the token is passed as a request attribute, but loading reads it from the
    // header.
    login.setAttribute(CustomSecurityRepo.SESSION_TOKEN, "t");
    repo.saveContext(context, login, new MockHttpServletResponse());
    assertEquals("alice", load(repo, "t").getName());

    repo.forgetSession(request("t"));
    assertNull(load(repo, "t"));
  }

  @Test
  void sweepExpiresIdleAndOldSessions() {
    CustomSecurityRepo repo = repo(1000, 5000);
    // The limits are 1000 ms idle and 5000 ms age. idle has been unused for 2000 ms, old was used
    // just now but carries a 6000 ms-old time, and live was used 500 ms ago and is 4000 ms old, so
    // only live should survive.
    repo.sessions.put("idle", new SessionData(context, now - 2000, -1, now - 2000));
    repo.sessions.put("old", new SessionData(context, now, now, now - 6000));
    repo.sessions.put("live", new SessionData(context, now - 500, -1, now - 4000));
    repo.expireSessions();
    // Sorting keeps the check independent of the order in which the sweep reports expired
    // sessions.
    assertEquals(List.of("idle", "old"), expired.stream().sorted().toList());
    assertEquals("alice", load(repo, "live").getName());
  }

  @Test
  void internalAccessKeepsAnIdleSessionWithoutRevivingIt() {
    CustomSecurityRepo repo = repo(1000, 60000);
    repo.sessions.put("t", new SessionData(context, now - 2000, -1, now - 2000));
    // Internal access keeps the idle session from being swept, yet a normal load still returns no
    // authentication for it.
    repo.touchInternalAccess("t");
    repo.expireSessions();
    assertEquals(List.of(), expired);
    assertNull(load(repo, "t"));
  }
}
