/*
 * Supplies an SsoInfo object on demand through a single method.
 */
package com.vmware.spring.security;

import com.vmware.vlsi.client.SsoInfo;

public interface SsoInfoProvider {
   SsoInfo ssoInfo();
}
