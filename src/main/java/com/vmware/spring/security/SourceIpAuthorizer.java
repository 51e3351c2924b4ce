package com.vmware.spring.security;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.util.matcher.IpAddressMatcher;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * This class facilitates IP address -based authorization of the client of the current request
 */
public abstract class SourceIpAuthorizer {
   private static final Logger log = LoggerFactory.getLogger(SourceIpAuthorizer.class);

   /**
    * matches returns true without consulting the matcher, so any address string passes.
    */
   public static final Rule ALLOW_ALL_RULE = new Rule(true, "0.0.0.0/0") {
      @Override
      public boolean matches(String address) {
         return true;
      }
   };
   public static final List<Rule> ALLOW_ALL = Arrays.asList(ALLOW_ALL_RULE);


   /**
    * This is the method you *actually* call to authorize based on the current IP address
    */
   public abstract void authorize();

   /**
    * Authorizes the current request's IP address against the supplied rules: any matching negative rule
    * or no matching positive rule throws the supplied exception
    */
   public void authorize(List<Rule> rules, Supplier<RuntimeException> exceptionSupplier) {
      final RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
      // Attributes that are not servlet ones are logged and the method returns without throwing.
      if (requestAttributes == null || !(requestAttributes instanceof ServletRequestAttributes)) {
         log.error("Invalid request attributes: " + requestAttributes);
         return;
      }

      final ServletRequestAttributes attributes = (ServletRequestAttributes) requestAttributes;

      final String remoteAddr = attributes.getRequest().getRemoteAddr();
      // A blank remote address likewise returns without throwing.
      if (StringUtils.isBlank(remoteAddr)) {
         log.error("Encountered a request without a remote address!");
         return;
      }

      boolean positiveMatch = false;
      for (Rule rule : rules) {
         final boolean matches = rule.matches(remoteAddr);
         if (matches && !rule.isPositive) {
            log.error("Authorization by source IP failure: the client IP {} did not match the rule {}", remoteAddr, rule);
            throw exceptionSupplier.get();
         }
         if (matches && rule.isPositive) {
            positiveMatch = true;
         }
      }

      // An empty rule list therefore refuses every request.
      if (!positiveMatch) {
         log.error("Authorization by source IP failure: the client IP {} did not match any positive rules: {}", remoteAddr, rules);
         throw exceptionSupplier.get();
      }

      if (log.isTraceEnabled()) {
         log.trace("Authorization by source IP {} successful. We checked the following rules: {}", remoteAddr, rules);
      }
   }

   /**
    * This method can be used to parse a raw String into a list of Rules
    */
   static public List<Rule> parseRules(String rules) {
      // Terms are trimmed and blank ones dropped, so "a, ,b," yields two rules.
      return Arrays.stream(rules.split(",")).map(term -> term.trim()).filter(term -> StringUtils.isNotBlank(term)).map(term -> new Rule(term)).collect(Collectors.toList());
   }

   /**
    * This method can be used to render Rule objects to a canonicalized String
    */
   static public String renderRules(List<Rule> rules) {
      return String.join(",", rules.stream().map(Rule::rawAddress).collect(Collectors.toList()));
   }

   static public class Rule {
      public final boolean isPositive;
      protected final IpAddressMatcher matcher;
      private final String rawAddress;

      public Rule(boolean isPositive, String address) {
         this.isPositive = isPositive;
         this.matcher = new IpAddressMatcher(address);
         // Negative rules store a leading ! so their raw text matches what the parsing constructor
         // accepts.
         this.rawAddress = isPositive ? address : "!" + address;
      }

      public Rule(String address) {
         this.rawAddress = address;
         if (address.startsWith("!")) {
            this.isPositive = false;
            this.matcher = new IpAddressMatcher(address.substring(1).trim());
         }
         else {
            this.isPositive = true;
            this.matcher = new IpAddressMatcher(address);
         }
      }

      public boolean matches(String address) {
         return matcher.matches(address);
      }

      public String rawAddress() {
         return this.rawAddress;
      }

      @Override
      public String toString() {
         return "Rule{ " + (this.isPositive ? "== " : "!= ") + rawAddress + " }";
      }
   }
}
