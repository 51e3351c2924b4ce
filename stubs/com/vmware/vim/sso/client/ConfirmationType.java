// Stand-in for the SSO client library, which no registry serves: only the members this library calls.
package com.vmware.vim.sso.client;

public enum ConfirmationType {
   HOLDER_OF_KEY, BEARER
}
