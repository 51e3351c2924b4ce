/*
 * Turns the groups in a SAML SSO token into Spring authorities, rejecting users outside every
 * configured group. Group names are compared without regard to case. Each distinct group becomes
 * one authority.
 */
package com.vmware.spring.security.creds;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 *  To be considered an admin the user must be in at least one of the specified groups
 *  After that all SSO groups are added
 */
public class BasicSsoGroupAuthorityProvider implements SsoGroupAuthorityProvider {

    private final Set<String> adminOnlySsoRoles;

    public BasicSsoGroupAuthorityProvider(Set<String> adminOnlySsoRoles) {
        this.adminOnlySsoRoles = adminOnlySsoRoles;
    }

    public BasicSsoGroupAuthorityProvider(String ... adminOnlySsoRoles) {
        // Set.of throws on duplicate or null names, so the varargs must be distinct and non-null.
        this(Set.of(adminOnlySsoRoles));
    }

    @Override
    public Collection<? extends GrantedAuthority> get(SamlToken token) {
        // The case-insensitive TreeSet merges names that differ only in case, so "Admins" and
        // "ADMINS" count once, and it makes contains below ignore case.
        Set<String> groups = token.getGroupList().stream()
                .map(PrincipalId::getName)
                .collect(Collectors.toCollection(() -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)));
        boolean isAdmin = false;
        // If adminOnlySsoRoles is empty, no user can match and every call throws.
        for (String role : adminOnlySsoRoles) {
            if (groups.contains(role)) {
                isAdmin = true;
                break;
            }
        }
        if (!isAdmin) {
            throw new BadCredentialsException("The user is not part of any of the mandatory groups " + adminOnlySsoRoles);
        }
        // All roles are allowed, add them as authorities
        return groups.stream()
                .map(r -> new SimpleGrantedAuthority("ROLE_" + r.toUpperCase()))
                .collect(Collectors.toList());
    }
}
