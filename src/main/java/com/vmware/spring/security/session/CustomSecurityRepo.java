/*
 * Keeps Spring security contexts in memory, keyed by the session token sent in the X-VCAV-Auth
 * header. saveContext stores a fresh session when the request carries the SESSION_TOKEN attribute.
 * loadContext returns a stored context only while its public access is recent, and refreshes that
 * access time. touchInternalAccess keeps a session from expiring without making it usable for
 * loadContext. A background task running every 10 s removes sessions that are past maxAge or idle
 * on both access times, and passes each removed token to the listener. SessionData is immutable,
 * so every change swaps the map value through computeIfPresent, which keeps updates to a single
 * key atomic.
 */
package com.vmware.spring.security.session;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.context.HttpRequestResponseHolder;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

public class CustomSecurityRepo implements SecurityContextRepository {
  private static final Logger log = LoggerFactory.getLogger(CustomSecurityRepo.class);
  /**
   * POST /sessions always loads an empty context, even when it carries a token header.
   */
  public final static AntPathRequestMatcher LOGIN_MATCHER = new AntPathRequestMatcher("/sessions", HttpMethod.POST.name());
  /**
   * Name of the request attribute that holds the token saveContext stores the context under.
   */
  public final static String SESSION_TOKEN = "__session_token";
  protected final ConcurrentHashMap<String, SessionData> sessions = new ConcurrentHashMap<>();
  /**
   * Idle limit in milliseconds, applied to the last public and internal access times.
   */
  public final long sessionTimeout;
  /**
   * Absolute lifetime in milliseconds from creation, regardless of activity.
   */
  public final long maxAge;
  /**
   * Receives each token that expireSessions removes.
   */
  protected final Consumer<String> expirationListener;
  protected final ScheduledExecutorService executor;

  public CustomSecurityRepo(ScheduledExecutorService executor, long sessionTimeout, long maxAge) {
    // The default listener ignores expirations.
    this(executor, sessionTimeout, maxAge, (unused) -> {
    });
  }

  public CustomSecurityRepo(ScheduledExecutorService executor, long sessionTimeout, long maxAge, Consumer<String> expirationListener) {
    this.executor = executor;
    this.sessionTimeout = sessionTimeout;
    this.maxAge = maxAge;
    this.expirationListener = expirationListener;

    // The first check runs after 10 s, and each later one starts 10 s after the previous check
    // finishes.
    executor.scheduleWithFixedDelay(this::expireSessions, 10000, 10000, TimeUnit.MILLISECONDS);
  }

  protected void expireSessions() {
    log.debug("Checking for expired sessions...");

    final long now = System.currentTimeMillis();
    // The iterator of a ConcurrentHashMap tolerates concurrent puts and removals, so requests can
    // keep using the map during the sweep.
    Iterator<Map.Entry<String, SessionData>> it = sessions.entrySet().iterator();

    while(it.hasNext()) {
      Map.Entry<String, SessionData> entry = it.next();
      String token = entry.getKey();
      SessionData session = entry.getValue();
      boolean hasExpired = false;

      // With createdOn 0 and maxAge 3600000, the session is removed at the first sweep after
      // 3600000, even if it is active.
      if(session.createdOn + maxAge < now) {
        log.debug("Expiring session {}, because it exceeds the maximum session lifetime.", SessionObfuscator.obfuscate(token));
        sessions.remove(token);
        expirationListener.accept(token);
      } else if (session.lastPublicAccess + sessionTimeout < now &&
          session.lastInternalAccess + sessionTimeout < now) {
        // Removes the entry only if it is still the instance read above. If a touch swapped in a
        // newer instance meanwhile, the session survives this sweep.
        hasExpired = sessions.computeIfPresent(token, (k, v) -> v == session ? null : v) == null;

        if (hasExpired) {
          log.debug("Expiring session {}, because it has been idle for too long -- lastPublicAccess = {}, lastInternalAccess = {}, now = {}",
              SessionObfuscator.obfuscate(token), session.lastPublicAccess, session.lastInternalAccess, now);
          expirationListener.accept(token);
        }
      }
    }
  }

  @Override
  public SecurityContext loadContext(HttpRequestResponseHolder requestResponseHolder) {
    final String token = requestResponseHolder.getRequest().getHeader("X-VCAV-Auth");
    // A missing token yields an empty context, and so does the login endpoint.
    if (token == null || LOGIN_MATCHER.matches(requestResponseHolder.getRequest())) {
      return emptyContext();
    }

    final long now = System.currentTimeMillis();
    // Refreshes only a session that is still publicly active. A logged-out session (-1) or an idle
    // one is left unchanged, so a stale request cannot revive it.
    final SessionData sessionData = sessions.computeIfPresent(token, (sessionId, session) -> {
      if (session.lastPublicAccess > 0 && session.lastPublicAccess + sessionTimeout >= now) {
        return session.touchPublicAccess();
      }

      return session;
    });

    if (sessionData == null) {
      return emptyContext();
    }

    // Rechecks the returned value, because computeIfPresent hands back an unchanged session when
    // it was inactive. Example: timeout 1800000, last access 1000, now 1801000 gives 1801000 >=
    // now, so the session is still active.
    return sessionData.lastPublicAccess > 0 && sessionData.lastPublicAccess + sessionTimeout >= now ?
      sessionData.securityContext : emptyContext();
  }

  @Override
  public void saveContext(SecurityContext context, HttpServletRequest request, HttpServletResponse response) {
    final String sessionToken = (String) request.getAttribute(SESSION_TOKEN);
    if (sessionToken != null) {
      // Replaces any existing session under the same token with a new one, which resets its
      // creation and access times.
      sessions.put(sessionToken, new SessionData(context));
    }
  }

  @Override
  public boolean containsContext(HttpServletRequest request) {
    final String token = request.getHeader("X-VCAV-Auth");
    if (token == null) {
      return false;
    }

    final SessionData data = sessions.get(token);
    if (data == null) {
      return false;
    }

    // Also true for logged-out or idle sessions still in the map, although loadContext would
    // return an empty context for them.
    return data.securityContext != null;
  }

  public void forgetSession(String token) {
    // Keeps the entry but marks it logged out, so loadContext refuses it. Expiry removes it once
    // internal access is idle as well.
    sessions.computeIfPresent(token, (key, session) ->
        session.logout()
    );
  }

  public void forgetSession(HttpServletRequest request) {
    final String token = request.getHeader("X-VCAV-Auth");
    if (token == null) {
      return;
    }

    forgetSession(token);
  }

  public void touchInternalAccess(String sessionId) {
    // Only delays idle expiry and never updates lastPublicAccess.
    sessions.computeIfPresent(sessionId, (key, session) -> {
      if (log.isTraceEnabled()) {
        log.trace("Touching {}", SessionObfuscator.obfuscate(sessionId));
      }
      return session.touchInternalAccess();
    });
  }

  protected SecurityContext emptyContext() {
    return SecurityContextHolder.createEmptyContext();
  }
}
