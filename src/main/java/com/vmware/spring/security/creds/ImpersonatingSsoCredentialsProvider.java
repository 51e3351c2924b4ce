/*
 * Adds impersonation to SSO credential login. The superclass authenticates and returns a token
 * whose credentials are a SamlToken. If the request names an alternativeUsername, the caller must
 * be in an impersonator group or listed as an impersonator user. The caller then receives a token
 * holding both names with the everyone authorities.
 */
package com.vmware.spring.security.creds;

import com.vmware.spring.security.CertProvider;
import com.vmware.spring.security.PrivateKeyProvider;
import com.vmware.spring.security.SecurityConst;
import com.vmware.spring.security.SourceIpAuthorizer;
import com.vmware.spring.security.SsoInfoProvider;
import com.vmware.spring.security.creds.token.CredentialsSpringToken;
import com.vmware.vim.sso.client.SamlToken;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class ImpersonatingSsoCredentialsProvider extends SsoCredentialsAuthenticationProvider {

    public final Set<String> impersonatorUsers;
    public final Set<String> impersonatorGroups;

    public ImpersonatingSsoCredentialsProvider(SourceIpAuthorizer sourceIpAuthorizer, SsoInfoProvider ssoInfoProvider, PrivateKeyProvider privateKeyProvider, CertProvider certProvider, String[] impersonatorUsers, String[] impersonatorGroups, Supplier<Optional<String>> overridePrincipal, SsoGroupAuthorityProvider authorityProvider) {
        super(sourceIpAuthorizer, ssoInfoProvider, privateKeyProvider, certProvider, overridePrincipal, authorityProvider);
        // Set.of throws on duplicate or null entries, so both configuration arrays must hold
        // distinct values.
        this.impersonatorUsers = Set.of(impersonatorUsers);
        this.impersonatorGroups = Set.of(impersonatorGroups);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return CredentialsSpringToken.class.isAssignableFrom(authentication);
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        CredentialsSpringToken originalAuth = (CredentialsSpringToken) authentication;
        UsernamePasswordAuthenticationToken result = (UsernamePasswordAuthenticationToken) super.authenticate(originalAuth);
        if (!result.isAuthenticated()) {
            return result;
        }
        // Group names are upper-cased before matching. Group "Admins" therefore matches an
        // impersonatorGroups entry "ADMINS" but not "Admins".
        List<String> groups = ((SamlToken)result.getCredentials()).getGroupList().stream()
                .map(group -> group.getName().toUpperCase())
                .collect(Collectors.toList());
        boolean isAdmin = groups.stream().anyMatch(group -> this.impersonatorGroups.contains(group));
        // Without an alternative username this is a plain login, and the superclass result is
        // returned as is.
        if (StringUtils.isBlank(originalAuth.alternativeUsername)) {
            return result;
        }
        // Either membership in an impersonator group or an explicit listing of the caller's name
        // is enough.
        if (!isAdmin && !this.impersonatorUsers.contains(result.getPrincipal())) {
            throw new BadCredentialsException("Impersonation denied");
        }
        // The superclass authorities are replaced with the everyone set on impersonated logins.
        return new CredentialsSpringToken(result.isAuthenticated(), (String) result.getPrincipal(), originalAuth.alternativeUsername,
                result.getCredentials(), SecurityConst.AUTHORITIES_EVERYONE);
    }

}
