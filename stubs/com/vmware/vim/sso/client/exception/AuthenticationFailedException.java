// Stand-in for the SSO client library, which no registry serves: only the members this library calls.
package com.vmware.vim.sso.client.exception;

public class AuthenticationFailedException extends Exception {
   public AuthenticationFailedException(String message) {
      super(message);
   }
}
