/*
 * Drives JsonCredentialsAuthenticationFilter with mock POSTs to /sessions. One test runs a full
 * login through the session repository and shows that the header set on success lets a later GET
 * restore the authentication. Another maps each body type to the token class the filter builds,
 * and a third shows how bad bodies fail. The echo manager returns the token it receives, so the
 * token built by the filter can be inspected directly.
 */
package com.vmware.spring.security.creds;

import static com.vmware.spring.security.TestSupport.cert;
import static com.vmware.spring.security.TestSupport.keyPair;
import static com.vmware.spring.security.TestSupport.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.spring.security.RandomUtil;
import com.vmware.spring.security.SecurityConst;
import com.vmware.spring.security.TestSupport.Login;
import com.vmware.spring.security.creds.generic.CredentialsAuthenticationProvider;
import com.vmware.spring.security.creds.token.CredentialsSpringToken;
import com.vmware.spring.security.creds.token.LocalOsPasswordToken;
import com.vmware.spring.security.creds.token.ReplicationMonitoringToken;
import com.vmware.spring.security.creds.token.VcCloneToken;
import com.vmware.spring.security.creds.token.VcdApiToken;
import com.vmware.spring.security.creds.token.VcdCredentialsToken;
import com.vmware.spring.security.creds.token.VcdJwtToken;
import com.vmware.spring.security.exceptions.MissingClientCertificateException;
import com.vmware.spring.security.saml.SamlSpringToken;
import com.vmware.spring.security.session.CustomSecurityRepo;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.context.SecurityContextPersistenceFilter;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;
import org.springframework.web.HttpMediaTypeNotSupportedException;

class JsonLoginTest {
    /**
     * Authenticates nothing and returns its input, so the listener receives exactly the token the
     * filter built.
     */
    static final AuthenticationManager echo = token -> token;

    @Test
    void loginStoresTheContextUnderTheSessionTokenForLaterRequests() throws Exception {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // Session timeout and maximum age are both 60000; the executor is shut down at the end of
        // the test.
        CustomSecurityRepo repo = new CustomSecurityRepo(executor, 60000, 60000);
        List<Object> heard = new ArrayList<>();
        // The check accepts any user and password, so the login below succeeds and the listener
        // records the user name.
        JsonCredentialsAuthenticationFilter login = new JsonCredentialsAuthenticationFilter(
                new ProviderManager(new CredentialsAuthenticationProvider(null, (user, password) -> SecurityConst.AUTHORITIES_EVERYONE)),
                new RandomUtil(), new ObjectMapper(), (token, auth, exception) -> heard.add(auth.getName()));
        login.setAuthenticationSuccessHandler((request, response, auth) ->
                response.setHeader("X-VCAV-Auth", (String) request.getAttribute(CustomSecurityRepo.SESSION_TOKEN)));
        // Same order as the server chain minus RequestContextFilter: persistence first, then
        // login.
        FilterChainProxy chain = new FilterChainProxy(new DefaultSecurityFilterChain(AnyRequestMatcher.INSTANCE,
                new SecurityContextPersistenceFilter(repo), login));

        MockHttpServletRequest post = new MockHttpServletRequest("POST", "/sessions");
        post.setServletPath("/sessions");
        post.setContentType("application/json");
        // A local OS body for alice with password pw.
        post.setContent("{\"type\":\"LocalOsCredentialsRequest\",\"localUser\":\"alice\",\"localPassword\":\"pw\"}".getBytes());
        MockHttpServletResponse response = new MockHttpServletResponse();
        chain.doFilter(post, response, new MockFilterChain());
        assertEquals(List.of("alice"), heard);

        MockHttpServletRequest get = new MockHttpServletRequest("GET", "/whoami");
        // Sends back the session token from the login response, which is how the repository finds
        // the stored context.
        get.addHeader("X-VCAV-Auth", response.getHeader("X-VCAV-Auth"));
        AtomicReference<Authentication> seen = new AtomicReference<>();
        // The context is read inside the chain because SecurityContextPersistenceFilter clears the
        // holder after the chain returns.
        chain.doFilter(get, new MockHttpServletResponse(), (request, res) -> seen.set(SecurityContextHolder.getContext().getAuthentication()));
        assertEquals("alice", seen.get().getName());
        executor.shutdownNow();
    }

    @Test
    void bodyTypeDecidesTheToken() throws Exception {
        X509Certificate cert = cert("monitor", keyPair());
        // Each row gives the expected token class, then field names and values; only the last row
        // needs the certificate.
        Object[][] cases = {
                { SamlSpringToken.class, "type", "SamlRequest" },
                { CredentialsSpringToken.class, "type", "CredentialsRequest", "username", "u", "password", "p" },
                { LocalOsPasswordToken.class, "type", "LocalOsCredentialsRequest", "localUser", "u", "localPassword", "p" },
                { VcdJwtToken.class, "type", "VcdJwtRequest", "vcdAccessToken", "t" },
                { VcdCredentialsToken.class, "type", "VcdCredentialsRequest", "vcdUser", "u", "vcdPassword", "p" },
                { VcdApiToken.class, "type", "VcdApiTokenLoginRequest", "apiToken", "t", "org", "o" },
                { VcCloneToken.class, "type", "VcCloneTicketRequest", "ticketByVc", Map.of("vc", "ticket") },
                { ReplicationMonitoringToken.class, "type", "ReplicationMonitoringRequest" } };
        for (Object[] body : cases) {
            // copyOfRange drops the expected class, leaving only the field pairs.
            Login login = post(echo, cert, Arrays.copyOfRange(body, 1, body.length));
            assertEquals(body[0], login.token.getClass());
            // Every accepted body leaves a session token attribute on the request.
            assertNotNull(login.request.getAttribute(CustomSecurityRepo.SESSION_TOKEN));
        }
        // For monitoring logins, the client certificate itself becomes the token's credentials.
        assertEquals(cert, post(echo, cert, "type", "ReplicationMonitoringRequest").token.getCredentials());
    }

    @Test
    void badBodiesAreRefused() throws Exception {
        MockHttpServletRequest text = new MockHttpServletRequest("POST", "/sessions");
        text.setServletPath("/sessions");
        text.setContentType("text/plain");
        // A non-JSON content type makes doFilter throw HttpMediaTypeNotSupportedException instead
        // of answering 401; this filter has no listener.
        assertThrows(HttpMediaTypeNotSupportedException.class, () -> new JsonCredentialsAuthenticationFilter(echo, new RandomUtil(),
                new ObjectMapper()).doFilter(text, new MockHttpServletResponse(), new MockFilterChain()));

        // An unknown type builds no token, reaches the listener as BadCredentialsException and
        // answers 401.
        Login malformed = post(echo, null, "type", "NoSuchRequest");
        assertInstanceOf(BadCredentialsException.class, malformed.failure);
        assertNull(malformed.token);
        assertEquals(401, malformed.response.getStatus());

        // Without a certificate, a monitoring login fails with MissingClientCertificateException
        // and no session token is set.
        Login noCertificate = post(echo, null, "type", "ReplicationMonitoringRequest");
        assertInstanceOf(MissingClientCertificateException.class, noCertificate.failure);
        assertNull(noCertificate.request.getAttribute(CustomSecurityRepo.SESSION_TOKEN));
    }
}
