/*
 * Starts an HTTPS server on the loopback address. Every request passes a Spring Security filter
 * chain before it reaches one servlet. main reads AppConfig, loads the server key from a PKCS12
 * keystore, and builds four authentication providers under one ProviderManager from the user,
 * impersonator, SSO and source-address settings. That manager sits behind both the
 * client-certificate filter and the JSON login filter. The source-address authorizer is shared by
 * three providers, the scheduler by the SAML provider and the session repository, and the
 * ObjectMapper by the login filter and the servlet.
 */
package com.vmware.spring.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.api.error.exceptions.PermissionDeniedException;
import com.vmware.spring.config.AppConfig;
import com.vmware.spring.security.LenientTrustManager;
import com.vmware.spring.security.RandomUtil;
import com.vmware.spring.security.SecurityConst;
import com.vmware.spring.security.SecurityHolder;
import com.vmware.spring.security.SourceIpAuthorizer;
import com.vmware.spring.security.SsoInfoProvider;
import com.vmware.spring.security.SystemAuthenticationToken;
import com.vmware.spring.security.clientcert.ClientCertRepo;
import com.vmware.spring.security.clientcert.impersonate.ImpersonatingClientCertFilter;
import com.vmware.spring.security.clientcert.impersonate.ImpersonatingClientCertProvider;
import com.vmware.spring.security.creds.BasicSsoGroupAuthorityProvider;
import com.vmware.spring.security.creds.ImpersonatingSsoCredentialsProvider;
import com.vmware.spring.security.creds.JsonCredentialsAuthenticationFilter;
import com.vmware.spring.security.creds.generic.CredentialsAuthenticationProvider;
import com.vmware.spring.security.saml.ImpersonatingSamlProvider;
import com.vmware.spring.security.session.CustomSecurityRepo;
import com.vmware.vlsi.client.SsoInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.context.SecurityContextPersistenceFilter;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;
import org.springframework.web.filter.RequestContextFilter;

/**
 * Plays the library's caller: an HTTPS server on 127.0.0.1 that joins every part, configured through AppConfig.
 */
public class Example {
   private static final Logger log = LoggerFactory.getLogger(Example.class);
   /**
    * Captures the value of a CN attribute at the start of the name or after a comma, up to the
    * next comma; for the name CN=monitor,O=ops it yields monitor.
    */
   private static final Pattern COMMON_NAME = Pattern.compile("(?:^|,)CN=([^,]+)");

   public static void main(String[] args) throws Exception {
      final AppConfig config = new AppConfig();
      config.load();
      // The keystore, the STS certificate and a relative STS endpoint all resolve against this
      // directory, so the server can start from any working directory.
      final Path dir = config.configFile.getAbsoluteFile().getParentFile().toPath();

      final char[] keyStorePassword = string(config, "server.keystore.password").toCharArray();
      final KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = Files.newInputStream(dir.resolve(string(config, "server.keystore")))) {
         keyStore.load(in, keyStorePassword);
      }
      // Only the first alias is used, so the server key and certificate must be the keystore's
      // first entry; an empty keystore makes nextElement throw.
      final String alias = keyStore.aliases().nextElement();
      final PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, keyStorePassword);
      final X509Certificate serverCert = (X509Certificate) keyStore.getCertificate(alias);

      final List<SourceIpAuthorizer.Rule> rules = SourceIpAuthorizer.parseRules(String.join(",", list(config, "source.ip.rules")));
      final SourceIpAuthorizer sourceIpAuthorizer = new SourceIpAuthorizer() {
         @Override
         public void authorize() {
            authorize(rules, () -> new BadCredentialsException("The source address is not allowed"));
         }
      };
      // An entry such as alice: secret maps alice to secret; local.users holds passwords, and
      // cert.users maps a certificate CN to a user name.
      final Map<String, String> localUsers = map(config, "local.users");
      final Map<String, String> certUsers = map(config, "cert.users");
      final String[] impersonatorUsers = list(config, "impersonator.users").toArray(new String[0]);
      final String[] impersonatorGroups = list(config, "impersonator.groups").toArray(new String[0]);
      // Null when SSO is not set up; both the SSO and the SAML provider receive this same value
      // through the provider lambda.
      final SsoInfo ssoInfo = ssoInfo(config, dir);
      final SsoInfoProvider ssoInfoProvider = () -> ssoInfo;
      final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

      // A subject without a CN, or with a CN that is not a key of cert.users, maps to null;
      // otherwise CN=monitor with the entry monitor: svc yields the user svc.
      final ClientCertRepo certRepo = cert -> {
         final Matcher cn = COMMON_NAME.matcher(cert.getSubjectX500Principal().getName());
         final String user = cn.find() ? certUsers.get(cn.group(1)) : null;
         return user == null ? null : () -> user;
      };
      // ProviderManager asks the providers in this order, and the first to return an
      // authentication wins. A certificate user listed in impersonator.users may act for another
      // user or as the system token.
      final ProviderManager authenticationManager = new ProviderManager(
            new ImpersonatingClientCertProvider(certRepo,
                  new SystemAuthenticationToken("system", List.of(new SimpleGrantedAuthority("ROLE_SYSTEM"))),
                  Arrays.asList(impersonatorUsers)::contains),
            new CredentialsAuthenticationProvider(sourceIpAuthorizer, (username, password) -> {
               // An unknown user name gets null from the map, so it fails this comparison exactly
               // like a wrong password and gets the same message.
               if (!password.equals(localUsers.get(username))) {
                  throw new BadCredentialsException("Wrong username or password");
               }
               return SecurityConst.AUTHORITIES_EVERYONE;
            }),
            new ImpersonatingSsoCredentialsProvider(sourceIpAuthorizer, ssoInfoProvider, () -> privateKey, () -> serverCert,
                  impersonatorUsers, impersonatorGroups, Optional::empty,
                  new BasicSsoGroupAuthorityProvider(list(config, "sso.admin.groups").toArray(new String[0]))),
            new ImpersonatingSamlProvider(sourceIpAuthorizer, Long.parseLong(string(config, "saml.nonce.ttl")), ssoInfoProvider,
                  scheduler, impersonatorUsers, impersonatorGroups, Set.of(), Optional::empty));

      final ObjectMapper mapper = new ObjectMapper();
      final CustomSecurityRepo securityRepo = new CustomSecurityRepo(scheduler,
            Long.parseLong(string(config, "session.timeout")), Long.parseLong(string(config, "session.max.age")));
      // The listener logs the token type and the outcome; the token is null when the body could
      // not be read, hence the null check.
      final JsonCredentialsAuthenticationFilter loginFilter = new JsonCredentialsAuthenticationFilter(authenticationManager,
            new RandomUtil(), mapper, (token, authentication, exception) -> log.info("Login with {}: {}",
                  token == null ? null : token.getClass().getSimpleName(), exception == null ? "succeeded" : exception.toString()));
      // On success, the session token that the login filter left in the request attribute goes
      // back to the client in X-VCAV-Auth. Later requests send that header to get the stored
      // context back.
      loginFilter.setAuthenticationSuccessHandler((request, response, authentication) ->
            response.setHeader("X-VCAV-Auth", (String) request.getAttribute(CustomSecurityRepo.SESSION_TOKEN)));
      // Order matters. RequestContextFilter binds the request to the thread, where the
      // source-address checks read it. The persistence filter restores the context stored under
      // the session token and saves it afterwards. Only then do the two login filters run.
      final FilterChainProxy filterChain = new FilterChainProxy(new DefaultSecurityFilterChain(AnyRequestMatcher.INSTANCE,
            new RequestContextFilter(), new SecurityContextPersistenceFilter(securityRepo),
            new ImpersonatingClientCertFilter(authenticationManager), loginFilter));

      final SecurityHolder securityHolder = new SecurityHolder();
      final HttpServlet servlet = new HttpServlet() {
         @Override
         protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            if (!"/whoami".equals(request.getRequestURI())) {
               response.sendError(HttpServletResponse.SC_NOT_FOUND);
               return;
            }
            try {
               final Map<String, Object> body = Map.of("principal", securityHolder.getPrincipal(),
                     "authorities", securityHolder.getAuthorities());
               response.setContentType("application/json");
               mapper.writeValue(response.getOutputStream(), body);
            } catch (PermissionDeniedException e) {
               response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
         }

         @Override
         protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {
            if (!"/sessions".equals(request.getRequestURI())) {
               response.sendError(HttpServletResponse.SC_NOT_FOUND);
               return;
            }
            // Drops the session tied to this request, then answers 204 with no body.
            securityRepo.forgetSession(request);
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
         }
      };

      final SSLContext sslContext = SSLContext.getInstance("TLS");
      final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagerFactory.init(keyStore, keyStorePassword);
      sslContext.init(keyManagerFactory.getKeyManagers(), new TrustManager[] { new LenientTrustManager() }, null);
      final SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
      sslContextFactory.setSslContext(sslContext);
      // Client certificates are requested but not required, so clients without one can still log
      // in with a JSON body.
      sslContextFactory.setWantClientAuth(true);

      final Server server = new Server();
      final HttpConfiguration httpsConfig = new HttpConfiguration();
      // SecureRequestCustomizer puts the client chain into the
      // javax.servlet.request.X509Certificate attribute, where the certificate and login filters
      // look for it.
      httpsConfig.addCustomizer(new SecureRequestCustomizer());
      final ServerConnector connector = new ServerConnector(server, sslContextFactory, new HttpConnectionFactory(httpsConfig));
      // Listens on loopback only; a port setting of 0 lets the system pick a free port, which
      // getLocalPort reports in the log line.
      connector.setHost("127.0.0.1");
      connector.setPort(Integer.parseInt(string(config, "server.port")));
      server.addConnector(connector);
      final ServletContextHandler context = new ServletContextHandler();
      // Runs for REQUEST dispatches only, so error dispatches made by sendError do not pass
      // through authentication again.
      context.addFilter(new FilterHolder(filterChain), "/*", EnumSet.of(DispatcherType.REQUEST));
      context.addServlet(new ServletHolder(servlet), "/");
      server.setHandler(context);
      server.start();
      log.info("Listening on https://127.0.0.1:{}", connector.getLocalPort());
      server.join();
   }

   /**
    * Null when the SSO settings are missing, so that SSO and SAML logins report the service as not configured.
    */
   private static SsoInfo ssoInfo(AppConfig config, Path dir) throws Exception {
      final Object endpoint = config.getProperty("sso.sts.endpoint");
      final Object certFile = config.getProperty("sso.sts.cert");
      if (endpoint == null || certFile == null) {
         return null;
      }
      try (InputStream in = Files.newInputStream(dir.resolve(certFile.toString()))) {
         final X509Certificate stsCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
         // new URL(base, spec) keeps an absolute endpoint unchanged and resolves a relative one
         // against the configuration directory as a file URL.
         return new SsoInfo(new URL(dir.toUri().toURL(), endpoint.toString()), new X509Certificate[] { stsCert });
      }
   }

   private static String string(AppConfig config, String name) {
      // A missing property comes back as the text null rather than null, so the parseLong and
      // parseInt callers throw NumberFormatException.
      return String.valueOf(config.getProperty(name));
   }

   /**
    * AppConfig splits a value at its commas into a list.
    */
   private static List<String> list(AppConfig config, String name) {
      final Object value = config.getProperty(name);
      if (value == null) {
         // An absent setting reads as an empty list, so map returns an empty map.
         return List.of();
      }
      return value instanceof Collection ? ((Collection<?>) value).stream().map(Object::toString).collect(Collectors.toList())
            : List.of(value.toString());
   }

   private static Map<String, String> map(AppConfig config, String name) {
      // Splits only at the first colon, so a: b:c maps a to b:c. An entry without a colon throws
      // ArrayIndexOutOfBoundsException, and a repeated key makes toMap throw
      // IllegalStateException.
      return list(config, name).stream().map(entry -> entry.split(":", 2))
            .collect(Collectors.toMap(entry -> entry[0].trim(), entry -> entry[1].trim()));
   }
}
