// Stand-in for the SSO client library, which no registry serves: only the members this library calls.
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A token for the subject "name@domain" and its comma-separated groups, which share the subject's domain.
 */
public class SamlToken {
   private final PrincipalId subject;
   private final List<PrincipalId> groups;
   private final ConfirmationType confirmationType;
   private final X509Certificate confirmationCertificate;

   public SamlToken(String subject, String groups, ConfirmationType confirmationType, X509Certificate confirmationCertificate) {
      final int at = subject.lastIndexOf('@');
      if (at < 1) {
         throw new IllegalArgumentException("The subject is not name@domain: " + subject);
      }
      this.subject = new PrincipalId(subject.substring(0, at), subject.substring(at + 1));
      this.groups = Arrays.stream(groups.split(",")).map(String::trim).filter(g -> !g.isEmpty())
            .map(g -> new PrincipalId(g, this.subject.getDomain())).collect(Collectors.toList());
      this.confirmationType = confirmationType;
      this.confirmationCertificate = confirmationCertificate;
   }

   public PrincipalId getSubject() {
      return subject;
   }

   public List<PrincipalId> getGroupList() {
      return groups;
   }

   public ConfirmationType getConfirmationType() {
      return confirmationType;
   }

   public X509Certificate getConfirmationCertificate() {
      return confirmationCertificate;
   }
}
