/*
 * Checks an AppConfig round trip on a temporary file. The spring.config.location system property
 * chooses the file and load reads a value. save then writes a change, keeps the comment and leaves
 * the former content in app.properties.bak.
 */
package com.vmware.spring.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppConfigTest {
   @Test
   void loadsChangesAndSavesKeepingTheFormerFile(@TempDir Path dir) throws Exception {
      Path file = dir.resolve("app.properties");
      Files.writeString(file, "# the port\nport = 8443\n");
      System.setProperty("spring.config.location", file.toString());
      AppConfig config;
      try {
         config = new AppConfig();
      } finally {
         // Cleared right after construction, so the final new AppConfig() sees no property and
         // falls back to DEFAULT_CONFIG_FILE.
         System.clearProperty("spring.config.location");
      }
      config.load();
      assertEquals("8443", config.getProperty("port"));
      config.setProperty("port", "9443");
      config.save();

      assertTrue(Files.readString(dir.resolve("app.properties.bak")).contains("8443"));
      AppConfig saved = new AppConfig(file.toFile());
      saved.load();
      assertEquals("9443", saved.getProperty("port"));
      assertTrue(Files.readString(file).contains("# the port"));
      assertEquals(AppConfig.DEFAULT_CONFIG_FILE, new AppConfig().configFile);
   }
}
