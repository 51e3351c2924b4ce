/*
 * Extends SAML authentication so an authenticated caller can be issued a token for a different,
 * requested principal. The parent provider runs first and does the replay, signature and token
 * checks. Here the token's group names are upper-cased, and membership in any impersonator group
 * counts as admin. When a non-admin group set is configured, non-admins must belong to one of
 * those groups. A request without a principal is a normal login and gets the parent's result.
 * Otherwise the authenticated identity must be an admin or a listed impersonator user, and the
 * returned token carries the requested principal with the authorities from authorities().
 */
package com.vmware.spring.security.saml;

import com.vmware.spring.security.SecurityConst;
import com.vmware.spring.security.SourceIpAuthorizer;
import com.vmware.spring.security.SsoInfoProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;

public class ImpersonatingSamlProvider extends SamlProvider {

  public final HashSet<String> impersonatorUsers;
  public final HashSet<String> impersonatorGroups;
  public final Set<String> nonAdminGroups;

  public ImpersonatingSamlProvider(SourceIpAuthorizer sourceIpAuthorizer, long nonceTtl,
                                   SsoInfoProvider ssoInfoProvider, ScheduledExecutorService scheduler,
                                   String[] impersonatorUsers, String[] impersonatorGroups, Set<String> nonAdminGroups,
                                   Supplier<Optional<String>> overridePrincipal) {
    // Passing null for allowedGroups disables the parent's mandatory-group check, so all group
    // gating for this provider happens in authenticate below.
    super(sourceIpAuthorizer, nonceTtl, ssoInfoProvider, scheduler, overridePrincipal, null);
    this.impersonatorUsers = new HashSet<>(Arrays.asList(impersonatorUsers));
    this.impersonatorGroups = new HashSet<>(Arrays.asList(impersonatorGroups));
    // Upper-cased so they compare equal to the upper-cased group names taken from the SAML token.
    this.nonAdminGroups = nonAdminGroups.stream().map(g -> g.toUpperCase()).collect(Collectors.toSet());
  }

  @Override
  public Authentication authenticate(Authentication authentication) throws AuthenticationException {
    final SamlSpringToken originalAuth = (SamlSpringToken) authentication;
    // The parent's result principal is the override principal, or the token subject as
    // name@domain, not the principal requested in originalAuth.
    final SamlSpringToken result = (SamlSpringToken) super.authenticate(originalAuth);

    // An unauthenticated parent result passes through without any group or impersonation checks.
    if (!result.isAuthenticated()) {
      return result;
    }

    final List<String> groups = result.samlToken.getGroupList().stream()
        .map(group -> group.getName().toUpperCase())
        .collect(Collectors.toList());

    final boolean isAdmin = groups.stream()
        .filter(impersonatorGroups::contains)
        .findFirst().isPresent();


    // Make sure we are part of the predefined non-admin user groups. If the admin user tries to impersonate
    // on this spring instance she will by default have access to the user
    if (!isAdmin && !nonAdminGroups.isEmpty()) {
      // Only the throw matters here: if none of the caller's groups is in nonAdminGroups,
      // authentication fails with BadCredentialsException.
      groups.stream()
          .filter(nonAdminGroups::contains)
          .findFirst().orElseThrow(
          () -> new BadCredentialsException("The user is not part of the user groups " + nonAdminGroups));
    }

    // Normal login
    if (StringUtils.isBlank(originalAuth.principal)) {
      // Returned unchanged, so it keeps the parent's ROLE_ authorities derived from the SAML
      // groups.
      return result;
    }

    // Compares the authenticated identity, for example "user@domain", against the
    // impersonatorUsers entries exactly as they were configured.
    if (!isAdmin && !impersonatorUsers.contains(result.getPrincipal())) {
      throw new BadCredentialsException("Impersonation denied");
    }

    // Keeps the parsed token, nonce and signature from the parent result but swaps in the
    // requested principal and replaces the group-derived roles.
    return new SamlSpringToken(result.isAuthenticated(), originalAuth.principal, result.samlTokenStr, result.samlToken, result.timestamp, result.nonce, result.signature,
        authorities(result));
  }

  /**
   * Hook for subclasses; the default grants the everyone authorities whatever the caller's groups
   * are.
   */
  protected Collection<? extends GrantedAuthority> authorities(SamlSpringToken originalAuth) {
    return SecurityConst.AUTHORITIES_EVERYONE;
  }
}
