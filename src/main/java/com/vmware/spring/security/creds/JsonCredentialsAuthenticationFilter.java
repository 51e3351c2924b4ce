/*
 * Handles login requests matched by CustomSecurityRepo.LOGIN_MATCHER that carry a JSON body.
 * attemptAuthentication first checks the content type. toAuthentication then deserialises the body
 * into an AuthenticationRequest subtype and turns it into the matching unauthenticated token,
 * which the AuthenticationManager routes to a provider by token type. On success a random string
 * is stored as a request attribute. The listener hears about every attempt that passes the
 * content-type check, successful or not.
 */
package com.vmware.spring.security.creds;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.spring.security.AuthenticationRequest;
import com.vmware.spring.security.RandomUtil;
import com.vmware.spring.security.clientcert.ClientCertAuthenticationFilter;
import com.vmware.spring.security.creds.token.CredentialsSpringToken;
import com.vmware.spring.security.creds.token.LocalOsPasswordToken;
import com.vmware.spring.security.creds.token.ReplicationMonitoringToken;
import com.vmware.spring.security.creds.token.VcCloneToken;
import com.vmware.spring.security.creds.token.VcdApiToken;
import com.vmware.spring.security.creds.token.VcdCredentialsToken;
import com.vmware.spring.security.creds.token.VcdJwtToken;
import com.vmware.spring.security.exceptions.MissingClientCertificateException;
import com.vmware.spring.security.saml.CredentialsRequest;
import com.vmware.spring.security.saml.SamlRequest;
import com.vmware.spring.security.saml.SamlSpringToken;
import com.vmware.spring.security.session.CustomSecurityRepo;

import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.web.HttpMediaTypeNotSupportedException;

public class JsonCredentialsAuthenticationFilter extends AbstractAuthenticationProcessingFilter {

    private final static Logger log = LoggerFactory.getLogger(JsonCredentialsAuthenticationFilter.class);

    protected final ObjectMapper mapper;
    protected final RandomUtil randomUtil;
    /**
     * Called once per attempt with the request token, the result and any exception; the default
     * does nothing.
     */
    protected final AuthenticationListener authenticationListener;

    public JsonCredentialsAuthenticationFilter(AuthenticationManager authenticationManager, RandomUtil randomUtil, ObjectMapper mapper) {
        this(authenticationManager, randomUtil, mapper, (token, auth, exception) -> {});
    }

    public JsonCredentialsAuthenticationFilter(AuthenticationManager authenticationManager, RandomUtil randomUtil, ObjectMapper mapper, AuthenticationListener authenticationListener) {
        super(CustomSecurityRepo.LOGIN_MATCHER);
        setAuthenticationManager(authenticationManager);
        this.randomUtil = randomUtil;
        this.mapper = mapper;
        this.authenticationListener = authenticationListener;
    }

    public interface AuthenticationListener {
        /**
         * On success exception is null. On failure authentication is null, and token is also null
         * when the body could not be converted.
         */
        void handle(Authentication token, Authentication authentication, Exception exception);
    }

    protected Authentication toAuthentication(HttpServletRequest request) {
        AuthenticationRequest requestPayload;
        try {
            // The concrete subclass produced here decides which branch below builds the token.
            requestPayload = mapper.readValue(request.getInputStream(), AuthenticationRequest.class);
        } catch (Exception e) {
            // Read and parse errors become BadCredentialsException, so they take the filter's
            // failed-login path.
            throw new BadCredentialsException("Invalid request body.", e);
        }

        // Replication monitoring logins use the TLS client certificate rather than body fields, so
        // this type is handled before the converter table.
        if (requestPayload instanceof ReplicationMonitoringRequest) {
            X509Certificate[] clientCerts = ClientCertAuthenticationFilter.getCertificates(request);
            if (clientCerts == null) {
                throw new MissingClientCertificateException();
            }
            // Index 0 is the client's own certificate.
            return new ReplicationMonitoringToken(null, clientCerts[0], Collections.emptyList());
        }

        // Converters are tried in array order. Each matches only its exact class, and the listed
        // classes differ, so at most one returns a token.
        for (RequestConverter<?> requestConverter: requestConverters) {
            Authentication token = requestConverter.convert(requestPayload);
            if (token != null) {
                return token;
            }
        }

        // Reached for a payload type with no converter. This is not an AuthenticationException, so
        // the superclass failure handling for authentication exceptions does not apply.
        throw new IllegalArgumentException("Could not convert the request payload to an Authentication token!");
    }

    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException, HttpMediaTypeNotSupportedException {

        try {
            // valueOf throws on a null or malformed content type. "application/json;charset=UTF-8"
            // passes the check, while "text/plain" is rejected.
            MediaType mediaType = MediaType.valueOf(request.getContentType());
            if (!mediaType.includes(MediaType.APPLICATION_JSON)) {
                log.error("{} is not a json", mediaType);
                throw new HttpMediaTypeNotSupportedException(mediaType, Collections.emptyList());
            }
        } catch (Exception e) {
            log.error("Unable to parse media type {}", request.getContentType());
            throw new HttpMediaTypeNotSupportedException(null, Collections.emptyList());
        }

        // Declared outside the try so the catch can hand the listener whatever token was built; it
        // stays null if conversion failed.
        Authentication token = null;

        try {
            token = toAuthentication(request);
            Authentication auth = getAuthenticationManager().authenticate(token);
            // Set only after authenticate returned, so a failed login leaves this attribute unset.
            request.setAttribute(CustomSecurityRepo.SESSION_TOKEN, randomUtil.randomString());
            authenticationListener.handle(token, auth, null);
            return auth;
        } catch (Exception e) {
            authenticationListener.handle(token, null, e);
            // Rethrown unchanged so the superclass failure handling still runs after the listener.
            throw e;
        }
    }

    /**
     * Maps each request class to a token constructor. Every token starts unauthenticated, with
     * false or no authorities, so a provider must verify it.
     */
    protected final RequestConverter<?>[] requestConverters = new RequestConverter[]{
            RequestConverter.requestConverter(SamlRequest.class, request -> {
                 return new SamlSpringToken(false, request.principal, request.samlToken,
                        null, request.timestamp, request.nonce,
                        request.signature, Collections.emptyList()
                );
            }),
            RequestConverter.requestConverter(CredentialsRequest.class, request -> {
                return new CredentialsSpringToken(false, request.principal,
                        request.username, request.password, Collections.emptyList()
                );
            }),
            RequestConverter.requestConverter(LocalOsCredentialsRequest.class, request -> {
                return new LocalOsPasswordToken(
                        request.localUser, request.localPassword);
            }),
            RequestConverter.requestConverter(VcdJwtRequest.class, request -> {
                return new VcdJwtToken(request.vcdAccessToken, request.context);
            }),
            RequestConverter.requestConverter(VcdCredentialsRequest.class, request -> {
                return new VcdCredentialsToken(request.vcdUser, request.vcdPassword);
            }),
            RequestConverter.requestConverter(VcdApiTokenLoginRequest.class, request -> {
                return new VcdApiToken(request.apiToken, request.org);
            }),
            RequestConverter.requestConverter(VcCloneTicketRequest.class, request -> {
                return new VcCloneToken(request.ticketByVc);
            })
    };
}
