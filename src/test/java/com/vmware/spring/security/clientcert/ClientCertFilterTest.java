/*
 * Runs the client-certificate filters over mock GET requests. It checks who ends up in the
 * security context and whether the request went on down the chain. The repo takes user names from
 * certificate CNs and refuses one stranger certificate. The plain filter logs repo users in with
 * ROLE_EVERYONE, while the impersonating filter lets a permitted user act as the user named in the
 * ON_BEHALF_OF header or as the system token. The context is held per thread, so it is cleared
 * after each test.
 */
package com.vmware.spring.security.clientcert;

import static com.vmware.spring.security.TestSupport.cert;
import static com.vmware.spring.security.TestSupport.keyPair;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.spring.security.LenientTrustManager;
import com.vmware.spring.security.SystemAuthenticationToken;
import com.vmware.spring.security.clientcert.impersonate.ImpersonatingClientCertFilter;
import com.vmware.spring.security.clientcert.impersonate.ImpersonatingClientCertProvider;
import com.vmware.spring.security.clientcert.impersonate.ImpersonatingClientCertToken;

import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.servlet.Filter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

class ClientCertFilterTest {
    static X509Certificate alice;
    static X509Certificate bob;
    static X509Certificate stranger;
    /**
     * Strips the CN= prefix from the subject, so CN=alice gives the user alice; the stranger
     * certificate gets null.
     */
    static final ClientCertRepo repo = cert -> cert.equals(stranger) ? null
            : () -> cert.getSubjectX500Principal().getName().substring("CN=".length());

    @BeforeAll
    static void certificates() throws Exception {
        KeyPair keys = keyPair();
        alice = cert("alice", keys);
        bob = cert("bob", keys);
        stranger = cert("stranger", keys);
    }

    @AfterEach
    void clear() {
        // Also called in the middle of a test so that the next run starts with no authentication.
        SecurityContextHolder.clearContext();
    }

    /**
     * Runs the filter and answers the request that reached the rest of the chain, or null.
     */
    static Object run(Filter filter, X509Certificate cert, String onBehalfOf, MockHttpServletResponse response) throws Exception {
        // The chain's stored request stays null when the filter stopped the request, which is how
        // callers tell refusal from pass-through.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/whoami");
        if (cert != null) {
            request.setAttribute("javax.servlet.request.X509Certificate", new X509Certificate[] { cert });
        }
        if (onBehalfOf != null) {
            request.addHeader(ImpersonatingClientCertFilter.ON_BEHALF_OF, onBehalfOf);
        }
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        return chain.getRequest();
    }

    static Authentication current() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    @Test
    void certificateLogsInTheRepoUserAndTheRequestGoesOn() throws Exception {
        Filter filter = new ClientCertAuthenticationFilter(new ProviderManager(new ClientCertAuthenticationProvider(repo)));
        assertNotNull(run(filter, alice, null, new MockHttpServletResponse()));
        assertEquals("alice", current().getPrincipal());
        assertEquals(Set.of("ROLE_EVERYONE"), AuthorityUtils.authorityListToSet(current().getAuthorities()));

        clear();
        // With no certificate, the request still goes on and nobody is authenticated.
        assertNotNull(run(filter, null, null, new MockHttpServletResponse()));
        assertNull(current());
    }

    @Test
    void unknownCertificateIsRefusedOrLeftToTheNextProvider() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // An unknown certificate stops the chain with 401 and leaves no authentication.
        assertNull(run(new ClientCertAuthenticationFilter(new ProviderManager(new ClientCertAuthenticationProvider(repo))),
                stranger, null, response));
        assertEquals(401, response.getStatus());
        assertNull(current());

        // null leaves the certificate to the next provider
        assertNull(new ClientCertAuthenticationProvider(repo, false).authenticate(new ClientCertAuthenticationToken(null, null, null, stranger)));
    }

    @Test
    void lenientTrustManagerAcceptsAnyClientAndNoServer() throws Exception {
        // Accepts a client chain the repo does not know, throws CertificateException for any
        // server chain and lists no accepted issuers.
        LenientTrustManager trustManager = new LenientTrustManager();
        trustManager.checkClientTrusted(new X509Certificate[] { stranger }, "RSA");
        assertThrows(CertificateException.class, () -> trustManager.checkServerTrusted(new X509Certificate[] { alice }, "RSA"));
        assertEquals(0, trustManager.getAcceptedIssuers().length);
    }

    static Filter impersonatingFilter() {
        // Only alice may impersonate; the system token carries ROLE_SYSTEM.
        SystemAuthenticationToken system = new SystemAuthenticationToken("system", AuthorityUtils.createAuthorityList("ROLE_SYSTEM"));
        return new ImpersonatingClientCertFilter(new ProviderManager(new ImpersonatingClientCertProvider(repo, system, "alice"::equals)));
    }

    @Test
    void impersonatorActsAsTheNamedUserOrAsTheSystem() throws Exception {
        // alice acting as carol yields carol as principal, alice as alternativePrincipal and
        // ROLE_EVERYONE, although carol is not in the repo.
        assertNotNull(run(impersonatingFilter(), alice, "carol", new MockHttpServletResponse()));
        assertEquals("carol", current().getPrincipal());
        assertEquals("alice", ((ImpersonatingClientCertToken) current()).alternativePrincipal);
        assertEquals(Set.of("ROLE_EVERYONE"), AuthorityUtils.authorityListToSet(current().getAuthorities()));

        // Naming system in the header swaps in the system token and its ROLE_SYSTEM.
        run(impersonatingFilter(), alice, "system", new MockHttpServletResponse());
        assertEquals("system", current().getPrincipal());
        assertEquals(Set.of("ROLE_SYSTEM"), AuthorityUtils.authorityListToSet(current().getAuthorities()));
    }

    @Test
    void impersonationIsRefusedWithoutHeaderOrRight() throws Exception {
        MockHttpServletResponse noHeader = new MockHttpServletResponse();
        // Without the header, even a permitted impersonator is refused with 401.
        assertNull(run(impersonatingFilter(), alice, null, noHeader));
        assertEquals(401, noHeader.getStatus());

        MockHttpServletResponse notAllowed = new MockHttpServletResponse();
        // bob may not impersonate, so naming carol is refused with 401.
        assertNull(run(impersonatingFilter(), bob, "carol", notAllowed));
        assertEquals(401, notAllowed.getStatus());

        // Naming oneself needs no impersonation right, so bob passes as bob.
        assertNotNull(run(impersonatingFilter(), bob, "bob", new MockHttpServletResponse()));
        assertEquals("bob", current().getPrincipal());
    }
}
