/*
 * Exercises the SSO password login providers against a token service that reads its accounts from
 * a properties file in a temporary directory. The key pair, certificate and SsoInfo are built once
 * before all tests. Each test builds a fresh provider through sso or impersonating, and login runs
 * it through a ProviderManager. The tests then check the resulting name, credentials and
 * authorities, or the type of the failure, for direct bearer logins, refused, unreachable and
 * unconfigured services, and impersonation by listed users or group members.
 */
package com.vmware.spring.security.creds;

import static com.vmware.spring.security.TestSupport.cert;
import static com.vmware.spring.security.TestSupport.keyPair;
import static com.vmware.spring.security.TestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.vmware.h4.api.error.exceptions.ServiceNotConfiguredException;
import com.vmware.spring.security.TestSupport.Login;
import com.vmware.spring.security.exceptions.AuthenticationInfrastructureFailure;
import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vlsi.client.SsoInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.authority.AuthorityUtils;

class SsoCredentialsTest {
    @TempDir
    static Path dir;
    static KeyPair keys;
    static X509Certificate cert;
    static SsoInfo ssoInfo;

    @BeforeAll
    static void tokenService() throws Exception {
        Path accounts = dir.resolve("accounts.properties");
        // Each value is the password followed by the groups, and the service splits it at the
        // first comma only. So admin has password secret and groups Admins and Ops, while guest
        // belongs only to Guests.
        Files.writeString(accounts, "admin@example.local = secret,Admins,Ops\n"
                + "imp@example.local = secret,Admins,Impersonators\n"
                + "ops@example.local = secret,Admins\n"
                + "guest@example.local = secret,Guests\n");
        keys = keyPair();
        cert = cert("client", keys);
        // The STS endpoint is the accounts file's URL, so every bearer request re-reads the file.
        // The client certificate is also the only STS certificate.
        ssoInfo = new SsoInfo(accounts.toUri().toURL(), new X509Certificate[] { cert });
    }

    static Login login(AuthenticationProvider provider, String username, String password, String principal) throws Exception {
        ProviderManager manager = new ProviderManager(provider);
        // Credentials are kept on the result so the tests can read the SamlToken stored as its
        // credentials.
        manager.setEraseCredentialsAfterAuthentication(false);
        return post(manager, null, "type", "CredentialsRequest", "username", username, "password", password,
                "principal", principal);
    }

    static SsoCredentialsAuthenticationProvider sso(SsoInfo info) {
        // The SsoInfo supplier returns its argument unchanged, so sso(null) yields a null SsoInfo.
        // The Optional supplier always yields empty. With the "admins" group provider, a user
        // outside Admins such as guest is expected to be refused.
        return new SsoCredentialsAuthenticationProvider(null, () -> info, keys::getPrivate, () -> cert, Optional::empty,
                new BasicSsoGroupAuthorityProvider("admins"));
    }

    static ImpersonatingSsoCredentialsProvider impersonating() {
        // admin is listed by name and imp qualifies through its Impersonators group, which is
        // written here in upper case, and the test expects imp to succeed. ops is in neither list.
        return new ImpersonatingSsoCredentialsProvider(null, () -> ssoInfo, keys::getPrivate, () -> cert,
                new String[] { "admin@example.local" }, new String[] { "IMPERSONATORS" }, Optional::empty,
                new BasicSsoGroupAuthorityProvider("admins"));
    }

    @Test
    void passwordGivesABearerTokenAndARolePerGroup() throws Exception {
        Login login = login(sso(ssoInfo), "admin@example.local", "secret", null);
        assertEquals("admin@example.local", login.result.getName());
        assertEquals(ConfirmationType.BEARER, ((SamlToken) login.result.getCredentials()).getConfirmationType());
        // Each group on the account becomes ROLE_ plus its upper-cased name: Admins and Ops give
        // ROLE_ADMINS and ROLE_OPS.
        assertEquals(Set.of("ROLE_ADMINS", "ROLE_OPS"), AuthorityUtils.authorityListToSet(login.result.getAuthorities()));
    }

    @Test
    void ssoLoginFailures() throws Exception {
        // guest gives the right password but has no Admins group, while admin with a wrong
        // password is refused by the token service itself.
        assertInstanceOf(BadCredentialsException.class, login(sso(ssoInfo), "guest@example.local", "secret", null).failure);
        assertInstanceOf(BadCredentialsException.class, login(sso(ssoInfo), "admin@example.local", "wrong", null).failure);
        // The endpoint points at a file that does not exist, so openStream fails. That failure is
        // expected to surface as an infrastructure failure, not as bad credentials.
        SsoInfo unreachable = new SsoInfo(dir.resolve("missing").toUri().toURL(), ssoInfo.getStsCerts());
        assertInstanceOf(AuthenticationInfrastructureFailure.class,
                login(sso(unreachable), "admin@example.local", "secret", null).failure);
        // A null SsoInfo from the supplier is expected to surface as
        // ServiceNotConfiguredException.
        assertInstanceOf(ServiceNotConfiguredException.class, login(sso(null), "admin@example.local", "secret", null).failure);
    }

    @Test
    void listedUsersAndGroupMembersLogInAsTheAlternativeUser() throws Exception {
        for (String impersonator : new String[] { "admin@example.local", "imp@example.local" }) {
            Login login = login(impersonating(), impersonator, "secret", "bob");
            assertEquals("bob", login.result.getName());
            // The impersonated user gets only ROLE_EVERYONE, none of the impersonator's
            // Admins-derived roles.
            assertEquals(Set.of("ROLE_EVERYONE"), AuthorityUtils.authorityListToSet(login.result.getAuthorities()));
        }
        // ops passes the admins check but is not an impersonator, so a request for bob is refused.
        // A plain login without a principal still succeeds as ops.
        assertInstanceOf(BadCredentialsException.class, login(impersonating(), "ops@example.local", "secret", "bob").failure);
        assertEquals("ops@example.local", login(impersonating(), "ops@example.local", "secret", null).result.getName());
    }
}
