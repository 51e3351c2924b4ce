/*
 * Supplies a PrivateKey on demand through a single method.
 */
package com.vmware.spring.security;

import java.security.PrivateKey;

public interface PrivateKeyProvider {
   PrivateKey privateKey();
}
