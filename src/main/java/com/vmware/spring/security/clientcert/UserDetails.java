/*
 * Minimal user record; the providers read only the principal name.
 */
package com.vmware.spring.security.clientcert;

public interface UserDetails {
    String getPrincipal();
}
