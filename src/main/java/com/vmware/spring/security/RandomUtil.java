package com.vmware.spring.security;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * This class is a convenience wrapper to help encapsulate randomness
 */
public class RandomUtil {
   protected final SecureRandom random = new SecureRandom();

   /**
    * Useful for getting a Base64 encoded string of 20 random bytes
    */
   public String randomString() {
      return randomString(Base64.getEncoder());
   }

   /**
    * Useful for getting a string of 20 random bytes that is safe to include in a URL
    */
   public String randomUrlEncodedString() {
      return randomString(Base64.getUrlEncoder().withoutPadding());
   }

   /**
    * Useful for choosing a particular Base64 Encoding scheme
    */
   public String randomString(Base64.Encoder encoder) {
      final byte[] bytes = new byte[20];
      random.nextBytes(bytes);
      return encoder.encodeToString(bytes);
   }
}
