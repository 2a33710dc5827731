/*
 * Process-wide registry of named java.util.logging loggers built from the configuration file.
 * initialize must run first: it stores the logs directory and config path, loads module settings
 * through LogConfigParser, creates the directory, then builds a LogWrapper for each configured
 * module and writes a start banner through it. getLogger then returns those loggers by key.
 * updateLoggerLevel changes the level of every created logger and records the level in the config
 * file.
 */
package com.me.itomagent.remotecollector.log;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogManager {

    private String logsDir = null;

    /**
     * Wrappers keyed by logger name, created eagerly by initializeLoggers or on the first request
     * for a key.
     */
    private Map<String, LogWrapper> loggers = new ConcurrentHashMap<>();

    private Map<String, Properties> loggersConfigMap = new ConcurrentHashMap<>();

    private String logConfigFile = null;
    
    private LogManager() {
    }

    public void initialize(String logConfigFile, String logsDir) {
        
        try {
            this.logsDir = logsDir;
            this.logConfigFile = logConfigFile;
            // A read failure is only logged; directory setup and logger creation still run with
            // whatever configs the map already holds.
            loggersConfigMap.putAll(LogConfigParser.parseConfigFile(logConfigFile));
        } catch (IOException e) {
            Logger.getLogger(LogManager.class.getName()).log(Level.SEVERE, "Error parsing log configuration file", e);
        }

        ensureLogsDirectoryExists();
        initializeLoggers();
    }

    private void ensureLogsDirectoryExists() {
        File logDir = new File(logsDir);
        if (!logDir.exists() && !logDir.mkdirs()) {
            throw new IllegalStateException("Unable to create logs directory: " + logsDir);
        }
    }

    private static LogManager instance = null;

    public static synchronized LogManager getInstance() {
        if (instance == null) {
            instance = new LogManager();
        }
        return instance;
    }

    public Logger getLogger(String key) throws NoSuchElementException {

        // The log key is case insensitive, converting to lower case for uniformity
        String normalizedKey = key.toLowerCase();

        // The lookup uses the lowercased key, while the map keys are logger.name values exactly as
        // written in the file.
        if (!loggersConfigMap.containsKey(normalizedKey)) {
            throw new NoSuchElementException(String.format("Unable find the logger for the key: %s", key));
        }

        Properties logProps = loggersConfigMap.get(normalizedKey);
        if (logProps == null) {
            Logger.getLogger(LogManager.class.getName()).log(Level.SEVERE, "No configuration found for logger key: " + key);
            throw new NoSuchElementException(String.format("Unable find the logger props for the key: %s", key));
        }

        // computeIfAbsent builds at most one wrapper per key under concurrent calls; calling
        // getLogger on the wrapper attaches its file handler the first time.
        return loggers.computeIfAbsent(normalizedKey, k -> new LogWrapper(logsDir, logProps.getProperty("file.pattern"), normalizedKey, logProps)).getLogger();
    }

    public void updateLoggerLevel(Level level) {
        loggers.forEach((loggerName, logWrapper) -> {
            Logger logger = logWrapper.getLogger();
            logger.setLevel(level);
        });
        // The file only ever receives FINE or INFO. Any other level, such as WARNING, is recorded
        // as INFO, while the loggers in memory get the exact level passed.
        LogConfigParser.updateGlobalLogLevel(logConfigFile, level.getName().equalsIgnoreCase("fine") ? "FINE" : "INFO");
    }

    private void initializeLoggers() {
        loggersConfigMap.forEach((loggerName, logProps) -> {
            loggers.computeIfAbsent(loggerName, k -> new LogWrapper(logsDir, logProps.getProperty("file.pattern"), loggerName, logProps)).getLogger();
        });

        loggers.forEach((key, logWrapper) -> {
            try {
                Logger logger = logWrapper.getLogger();
                logger.info("*************Logging Started ************* " + key);
            } catch (Exception e) {
                Logger.getLogger(LogManager.class.getName()).log(Level.SEVERE, "Error initializing logger for key: " + key, e);
            }
        });
    }
}
