package com.vmware.spring.security;

import com.vmware.h4.api.error.exceptions.PermissionDeniedException;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * This class gives access to facts about the current security context: the principal, its
 * authorities and the session details. Each accessor throws if no authentication is present.
 */
public class SecurityHolder {
   /**
    * Method to return the current principal, else throw
    */
   public String getPrincipal() {
      final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
      if (auth == null) {
         throw new PermissionDeniedException();
      }
      final Object principal = auth.getPrincipal();
      if (principal == null) {
         throw new PermissionDeniedException();
      }
      if (principal instanceof String) {
         return (String) principal;
      }
      else {
         return principal.toString();
      }
   }

   public List<String> getAuthorities() {
      final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
      if (auth == null) {
         throw new PermissionDeniedException();
      }
      return auth.getAuthorities().stream().map(a -> a.getAuthority()).collect(Collectors.toList());
   }

   public Object getSessionDetails() {
      final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
      if (auth == null) {
         throw new PermissionDeniedException();
      }
      return auth.getDetails();
   }
}
