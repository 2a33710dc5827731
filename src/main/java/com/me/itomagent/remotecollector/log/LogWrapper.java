/*
 * Builds one java.util.logging logger and owns its handler, which writes to a size-rotated set of
 * files in a given directory. The logger and its FileHandler are created on the first getLogger
 * call. File size, file count and level come from the static global properties, then from the
 * module properties, then from built-in defaults. Each handler formats records into a
 * pipe-separated line and passes them through LogFilter. createNewLogger closes the handler,
 * deletes the logger's files and builds a fresh handler.
 */
package com.me.itomagent.remotecollector.log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogWrapper {

    private Logger logger;
    private FileHandler fileHandler;
    private String logDir; // Directory for storing log files
    private String baseFileName; // Base name for log files
    private String loggerName; // Logger name
    private Properties logProps;
    /**
     * Shared by every instance. setGlobalProps merges into it, so keys are overwritten but never
     * removed, and only wrappers initialized afterwards read the new values.
     */
    private static Properties globalProps = new Properties();

    public static synchronized void setGlobalProps(Properties globalProps) {
        LogWrapper.globalProps.putAll(globalProps);
    }

    public LogWrapper(String logDir, String baseFileName, String loggerName, Properties logProps) {
        this.logDir = logDir;
        this.baseFileName = baseFileName;
        this.loggerName = loggerName;
        this.logProps = (logProps != null) ? logProps : new Properties();
    }

    public synchronized Logger getLogger() {
        if (logger == null) {
            // Logger.getLogger returns the same instance for a given name, so two wrappers with
            // one loggerName share a logger and each adds its own handler to it.
            logger = Logger.getLogger(loggerName);
            initLogger();
        }
        return logger;
    }

    private synchronized void initLogger() {
        try {
            // Ensure the log directory exists
            File logFolder = new File(logDir);
            if (!logFolder.exists() && !logFolder.mkdirs()) {
                throw new RuntimeException("Failed to create log directory: " + logDir);
            }

            // Load logging properties; global values take precedence over module values
            int fileSize = Integer.parseInt(globalProps.getProperty("file.size", logProps.getProperty("file.size", "10485760")));
            // With no setting anywhere, each file holds up to 10485760 bytes (10 × 1024 × 1024) in
            // a set of 10. A non-numeric size or count throws NumberFormatException, which is
            // caught below and leaves the logger without this handler.
            int fileCount = Integer.parseInt(globalProps.getProperty("file.count", logProps.getProperty("file.count", "10")));
            Level logLevel = parseLogLevel(globalProps.getProperty("level", logProps.getProperty("level", "INFO")));

            // Configure the FileHandler
            fileHandler = new FileHandler(logDir + File.separator + baseFileName, fileSize, fileCount, true);
            // The true flag makes the handler append to existing files rather than truncate them.
            fileHandler.setFormatter(new CustomLogFormatter());
            fileHandler.setFilter(new LogFilter());

            // Set logger configurations
            logger.setUseParentHandlers(false);
            // Because parent handlers are switched off, records go only to this file and not also
            // to handlers of parent loggers.
            logger.addHandler(fileHandler);
            logger.setLevel(logLevel);
        } catch (Exception e) {
            // Failures are logged, not thrown, so getLogger still returns the logger, possibly
            // with no file handler.
            Logger.getLogger(LogWrapper.class.getName()).log(Level.SEVERE, "Error initializing logger", e);
        }
    }

    private Level parseLogLevel(String levelStr) {
        try {
            // Level.parse also accepts numeric values such as 800; anything it rejects falls back
            // to INFO.
            return Level.parse(levelStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            Logger.getLogger(LogWrapper.class.getName()).warning("Invalid log level: " + levelStr + ", defaulting to INFO.");
            return Level.INFO;
        }
    }

    public synchronized void closeLogger() {
        if (fileHandler != null) {
            fileHandler.close();
            if (logger != null) {
                logger.removeHandler(fileHandler);
            }
            fileHandler = null;
        }
    }

    public synchronized void createNewLogger() {
        // Close the existing file handler before rolling over
        closeLogger();

        File logFolder = new File(logDir);
        if (logFolder.isDirectory()) {
            // Delete the existing log files for this logger
            File[] logFiles = logFolder.listFiles((dir, name) -> name.startsWith(baseFileName));
            if (logFiles != null) {
                for (File file : logFiles) {
                    if (!file.delete()) {
                        Logger.getLogger(LogWrapper.class.getName()).warning("Failed to delete log file: " + file.getAbsolutePath());
                    }
                }
            }
        }
        // Create a new logger file handler
        if (logger == null) {
            // A logger that was never created goes through getLogger; an existing one only needs
            // its handler rebuilt, since closeLogger leaves the logger itself in place.
            getLogger();
        } else {
            initLogger();
        }
    }


    private static class CustomLogFormatter extends Formatter {

        /**
         * The Date and SimpleDateFormat instances are reused across calls and are not thread-safe,
         * which is why format is synchronized.
         */
        private final Date date = new Date();
        private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss:SSS");
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");

        @Override
        public synchronized String format(LogRecord record) {
            // Use the record's timestamp
            date.setTime(record.getMillis());
            String time = timeFormat.format(date);
            String dateStr = dateFormat.format(date);

            // Get thread ID and logger name
            String loggerName = record.getLoggerName();
            String level = record.getLevel().getName();
            int threadId = record.getThreadID();

            // Format the message with a custom prefix
            StringBuilder sb = new StringBuilder();
            // Produces [HH:mm:ss:SSS]|[MM-dd-yyyy]|[logger]|[LEVEL]|[thread]: message.
            // formatMessage fills in any parameters or localization the record carries.
            sb.append("[").append(time).append("]|") // Time with seconds and milliseconds
                    .append("[").append(dateStr).append("]|")    // Date
                    .append("[").append(loggerName).append("]|")   // Logger name
                    .append("[").append(level).append("]|")
                    .append("[").append(threadId).append("]: ")   // Thread ID
                    .append(formatMessage(record))     // Main log message
                    .append(System.lineSeparator());            // Newline

            // Append stack trace if an exception is thrown
            if (record.getThrown() != null) {
                // The stack trace follows the message line as printed, without the bracketed
                // prefix on its lines.
                try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw)) {
                    record.getThrown().printStackTrace(pw);
                    sb.append(sw.toString());
                } catch (Exception e) {
                    // Ignored; the stack trace is left out of the record
                }
            }

            return sb.toString();
        }
    }



}
