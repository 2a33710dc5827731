/*
 * Reads a line-based key=value log configuration and splits it into global settings and per-module
 * settings. Keys starting log.global. lose that prefix and are gathered into one Properties object
 * that is merged into LogWrapper's shared global properties. Keys of the form
 * log.module.<n>.<prop> are grouped by <n> and returned in a map keyed by each module's
 * logger.name value. updateGlobalLogLevel rewrites the log.global.level line in the file itself.
 */
package com.me.itomagent.remotecollector.log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class LogConfigParser {

    private static final Logger LOGGER = Logger.getLogger(LogConfigParser.class.getName());

    public static Map<String, Properties> parseConfigFile(String filePath) throws IOException {
        Properties globalConfig = new Properties();
        Map<String, Properties> moduleConfigs = new HashMap<>(); 
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line;
            // Holds the number of the module block being filled; the first module key whose number
            // differs from it opens a new Properties object.
            String previousCurrentModuleNumber = "-1";
            String currentLoggerName = null;
            Properties currentModule = null;
            
            while ((line = reader.readLine()) != null) {
                line = line.trim();

                if (line.startsWith("#") || line.isEmpty()) {
                    // Skip comments and empty lines
                    continue;
                }

                // Split key and value
                String[] parts = line.split("=", 2);
                // Lines without '=' are ignored. Splitting with limit 2 keeps any further '=' in
                // the value, so a=b=c gives key a and value b=c.
                if (parts.length != 2) {
                    continue;
                }

                String key = parts[0].trim();
                String value = parts[1].trim();

                if (key.startsWith("log.global.")) {
                    // Handle global properties
                    globalConfig.setProperty(key.substring("log.global.".length()), value);
                } else if (key.startsWith("log.module.")) {
                    // Extract the module number and the property name
                    String moduleKey = key.substring("log.module.".length());
                    // Splits only at the first dot after the prefix, so log.module.3.file.pattern
                    // gives module 3 and property file.pattern; a key with no dot after the number
                    // is dropped.
                    String[] moduleParts = moduleKey.split("\\.", 2);

                    if (moduleParts.length == 2) {
                        String currentModuleNumber = moduleParts[0];
                        String property = moduleParts[1];

                        // Grouping depends on line order: a module's lines must be contiguous,
                        // because a number that reappears after another one starts a fresh
                        // Properties object.
                        if (currentModuleNumber.equals(previousCurrentModuleNumber)) {
                            addProperty(property, value, currentModule);
                        } else { // If different number is found, create a new Properties object and add it to moduleConfigs
                            previousCurrentModuleNumber = currentModuleNumber;

                            // Before a new block starts, the finished block is stored only if it
                            // carried a logger.name; a block without one is discarded.
                            if (currentLoggerName != null) {
                                moduleConfigs.put(currentLoggerName, currentModule);
                                currentLoggerName = null;
                            }
                            currentModule = new Properties();
                            addProperty(property, value, currentModule);
                        }
                        // The logger.name value becomes the map key and may appear anywhere in its
                        // block, not only first.
                        if (property.equals("logger.name")) {
                            currentLoggerName = value;
                        }
                    }
                }
            }
            // Stores the last block, which the loop never stores because no later module number
            // follows it.
            if (currentLoggerName != null) {
                moduleConfigs.put(currentLoggerName, currentModule);
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, MessageFormat.format("Error reading configuration file: {0}", filePath), e);
            // Because the error is rethrown, no global settings are applied when reading fails.
            throw e;
        }
        if (!globalConfig.isEmpty()) {
            LogWrapper.setGlobalProps(globalConfig);
        }
        return moduleConfigs;
    }

    private static void addProperty(String property, String value, Properties currentModule) {
        currentModule.setProperty(property, value);
    }

    public static void updateGlobalLogLevel(String filePath, String newLogLevel) {
        Path path = Paths.get(filePath);
        try {
            // Every line beginning exactly with log.global.level= is rewritten; a line with
            // leading spaces or a # prefix is left as it is.
            List<String> lines = Files.readAllLines(path);
            AtomicBoolean updated = new AtomicBoolean(false);
            List<String> updatedLines = lines.stream()
                    .map(line -> {
                        if (line.startsWith("log.global.level=")) {
                            updated.set(true);
                            return "log.global.level=" + newLogLevel;
                        }
                        return line;
                    })
                    .collect(Collectors.toList());

            if (updated.get()) {
                // TRUNCATE_EXISTING drops the old content so a shorter value leaves no trailing
                // bytes; the file is written only when some line matched.
                Files.write(path, updatedLines, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
                LOGGER.info(MessageFormat.format("Updated log.global.level to: {0}", newLogLevel));
            } else {
                LOGGER.info("No update needed, log.global.level not found or is commented.");
            }
        } catch (IOException e) {
            // Errors are logged and swallowed, so the caller gets no signal that the file was left
            // unchanged.
            LOGGER.log(Level.SEVERE, "Error updating log.global.level", e);
        }
    }
}
