// Stand-in for the SSO client library, which no registry serves: only the members this library calls.
package com.vmware.vim.sso.client.exception;

public class InvalidTokenException extends Exception {
   public InvalidTokenException(String message) {
      super(message);
   }

   public InvalidTokenException(String message, Throwable cause) {
      super(message, cause);
   }
}
