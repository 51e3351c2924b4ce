/*
 * Keeps a properties file as editable configuration: load reads the file into a
 * PropertiesConfigurationLayout, setProperty and getProperty work on that in-memory copy, and save
 * first copies the current file to a .bak sibling, then rewrites it. The layout is only created in
 * load, so load must run before any other instance method.
 */
package com.vmware.spring.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class supports adding/removing to a Properties file, permitting light-weight persistence of dynamically changing configuration settings.
 * A backup of the previous file is written before each save.
 */
public class AppConfig {
   public static final File DEFAULT_CONFIG_FOLDER = new File(".", "config");
   public static final File DEFAULT_CONFIG_FILE = new File(DEFAULT_CONFIG_FOLDER, "application.properties");


   private static final Logger log = LoggerFactory.getLogger(AppConfig.class);

   public final File configFile;
   protected PropertiesConfigurationLayout layout;

   public AppConfig() {
      // The location is resolved once here, so later changes to the system property do not move an
      // existing instance.
      this(defaultConfigFileLocation());
   }

   public AppConfig(File configFile) {
      this.configFile = configFile;
   }

   /**
    * Load a config by reading from file
    *
    */
   public synchronized void load() {
      // A fresh layout replaces the previous one, so unsaved setProperty changes are dropped on
      // reload.
      layout = new PropertiesConfigurationLayout(new PropertiesConfiguration());
      // The reader uses the platform default charset, and a missing or unreadable file surfaces as
      // a RuntimeException.
      try (Reader configReader = new InputStreamReader(new FileInputStream(configFile))) {
         layout.load(configReader);

      } catch (ConfigurationException | IOException ex) {
         throw new RuntimeException(ex);
      }
   }

   /**
    * Save a config to file
    */
   public synchronized void save() {
      // The backup runs first and throws if the current file cannot be read, so save fails when
      // configFile does not yet exist.
      backup(configFile);

      try (Writer configWriter = new FileWriter(configFile)) {
         layout.save(configWriter);
      } catch (ConfigurationException | IOException ex) {

         throw new RuntimeException(ex);
      }
   }

   /**
    * Set a Property
    */
   public synchronized void setProperty(String name, Object value) {
      layout.getConfiguration().setProperty(name, value);
   }

   /**
    * Get a Property
    */
   public synchronized Object getProperty(String name) {
      return layout.getConfiguration().getProperty(name);
   }

   protected static File defaultConfigFileLocation() {
      // With the property unset, or pointing at a directory or an unreadable path, the result is
      // ./config/application.properties.
      String location = System.getProperty("spring.config.location");
      if (StringUtils.isBlank(location)) {
         return DEFAULT_CONFIG_FILE;
      }

      File result = new File(location);
      if (!result.isFile() || !result.canRead()) {
         return DEFAULT_CONFIG_FILE;
      }

      return result;
   }

   protected static void backup(File configFile) {
      log.debug("Writing configuration to backup");
      // For config/application.properties the backup is config/application.properties.bak, and
      // each save overwrites the previous backup.
      File configBackupFile = new File(configFile.getParent(), configFile.getName() + ".bak");
      try (
         FileInputStream in = new FileInputStream(configFile);
         FileOutputStream out = new FileOutputStream(configBackupFile);
      ) {
         // read may return fewer than 1024 bytes, so only len bytes are written, until it returns
         // -1 at end of stream.
         byte[] buffer = new byte[1024];
         int len = in.read(buffer);
         while (len != -1) {
            out.write(buffer, 0, len);
            len = in.read(buffer);
         }
      } catch (IOException ex) {
         log.warn("Unable to write to backup {}", ex.getMessage());
         throw new RuntimeException(ex);
      }
   }
}
