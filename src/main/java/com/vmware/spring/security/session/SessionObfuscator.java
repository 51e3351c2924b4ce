package com.vmware.spring.security.session;

/**
 * Renders a session token for the logs without giving it away.
 */
public class SessionObfuscator {
  private static final int VISIBLE = 4;

  public static String obfuscate(String token) {
    if (token == null || token.length() <= VISIBLE) {
      return "****";
    }
    return token.substring(0, VISIBLE) + "****";
  }
}
