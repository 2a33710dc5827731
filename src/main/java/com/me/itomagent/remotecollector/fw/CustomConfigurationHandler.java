/*
 * Keeps one lazily created, process-wide Properties copy of RCFileConstants.CUSTOM_CONFIG_FILE,
 * loaded when the instance is first built, and lets callers read single keys and write them back
 * to that file.
 */
package com.me.itomagent.remotecollector.fw;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomConfigurationHandler {
    private static CustomConfigurationHandler instance = null;
    private Properties customProperties;

    private CustomConfigurationHandler() {
        customProperties = new Properties();
        loadCustomConfig();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized CustomConfigurationHandler getInstance() {
        if (instance == null) {
            instance = new CustomConfigurationHandler();
        }
        return instance;
    }

    /**
     * If loading fails, the previous properties stay in place, which on first load is the empty
     * set from the constructor. A missing file is created empty by FileUtils rather than failing.
     */
    public void loadCustomConfig() {
        try {
            customProperties = FileUtils.loadProperties(RCFileConstants.CUSTOM_CONFIG_FILE);
        } catch (IOException e) {
            Logger.getLogger("rcerrr").log(Level.SEVERE, "Exception while loading custom configuration: "+ e.getMessage(), e);
        }
    }

    public void updateCustomConfig(String key, String value) {
        // The in-memory value changes before the file writes, so getCustomConfig still sees it
        // even when writing fails.
        customProperties.setProperty(key, value);
        try {
            FileUtils.storeFile(RCFileConstants.CUSTOM_CONFIG_FILE, customProperties, "Custom configuration updated by Remote Collector");
            try (OutputStream out = Files.newOutputStream(Paths.get(RCFileConstants.CUSTOM_CONFIG_FILE))) {
                customProperties.store(out, null);
            }
        } catch (Exception e) {
            Logger.getLogger("rcerrr").log(Level.SEVERE, "Exception while updating custom configuration: "+ e.getMessage(), e);
        }
    }

    public String getCustomConfig(String key) {
        // A missing key logs a warning and returns null, while an existing key with an empty value
        // returns the empty string.
        if (!customProperties.containsKey(key)) {
            Logger.getLogger("rcerrr").log(Level.WARNING, "Key not found in custom configuration: "+ key);
            return null;
        }
        return customProperties.getProperty(key);
    }
}
