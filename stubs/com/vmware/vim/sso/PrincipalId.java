// Stand-in for the SSO client library, which no registry serves: only the members this library calls.
package com.vmware.vim.sso;

public class PrincipalId {
   private final String name;
   private final String domain;

   public PrincipalId(String name, String domain) {
      this.name = name;
      this.domain = domain;
   }

   public String getName() {
      return name;
   }

   public String getDomain() {
      return domain;
   }
}
