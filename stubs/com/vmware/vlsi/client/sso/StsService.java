// Stand-in for the SSO client library, which no registry serves: only the members this library calls.
package com.vmware.vlsi.client.sso;

import com.vmware.vim.sso.client.SamlToken;

public interface StsService {
   SamlToken acquireBearer(String username, String password);
}
