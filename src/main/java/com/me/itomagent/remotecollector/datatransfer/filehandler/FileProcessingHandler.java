/*
 * Polls the received-state directory on one background thread and hands each zip found there to a
 * module processor chosen by the notificationType value in the zip's fileProps.properties.
 * getInstance creates the singleton, schedules processFile() at 30 seconds and then every 60, and
 * loads the listener map from ModuleRegistryHandler. Each zip is unpacked into a shared unzip
 * directory and processed; cleanup then empties that directory and deletes the zip on success or
 * moves it to the unprocessed directory. shutDown stops the thread and clears the singleton so a
 * later getInstance starts a new one.
 */
package com.me.itomagent.remotecollector.datatransfer.filehandler;

import com.me.itomagent.common.util.ZipHandler;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleFileProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.handler.ModuleRegistryHandler;
import com.me.itomagent.remotecollector.fw.RCFileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileProcessingHandler {
    /**
     * Keyed by the integer parsed from the notificationType property of each zip.
     */
    private Map<Integer, ModuleFileProcessorIfc> listenerRegistry;
    private static FileProcessingHandler instance = null;
    private ScheduledExecutorService executor = null;

    private FileProcessingHandler() {
            // private constructor
        }
    public static synchronized  FileProcessingHandler getInstance() {
        if(instance == null) {
            instance = new FileProcessingHandler();
            // initialize runs inside the synchronized method, so each instance gets exactly one
            // executor and one registry lookup.
            instance.initialize();
        }
        return instance;
    }
    private void initialize() {
        executor = new ScheduledThreadPoolExecutor(1);
        // The first run starts after 30 seconds, then every 60; at fixed rate a run lasting longer
        // than 60 seconds delays the next instead of overlapping it.
        executor.scheduleAtFixedRate(this::processFile,30,60, TimeUnit.SECONDS);
        // Assigned after scheduling; the 30-second initial delay is what lets the first run find
        // the map already set.
        listenerRegistry = ModuleRegistryHandler.getFileListener();
    }
    public void shutDown() {
        if (executor != null && !executor.isShutdown()) {
            // shutdownNow interrupts a run in progress and discards the queued periodic runs.
            executor.shutdownNow(); // Attempts to interrupt threads and shut down immediately
            try {
                if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    Logger.getLogger("rcout").log(Level.SEVERE, "Executor did not terminate cleanly.");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that awaitTermination cleared, so the caller can
                // still see it.
                Thread.currentThread().interrupt();
                Logger.getLogger("rcout").log(Level.SEVERE, "Shutdown interrupted: " + e.getMessage());
            }
        }
        // Cleared even if termination timed out, so a later getInstance builds a new executor
        // while the old thread may still be finishing.
        instance = null;
    }
    
    public void processFile() {
        Logger logger = Logger.getLogger("rcout");
        logger.log(Level.FINE, "Starting processFile method.");
        File receivedDir = new File(RCFileConstants.STATE_RECEIVED_DIR);
        logger.log(Level.FINE, "File received directory: {0}", receivedDir.getAbsolutePath());
        if(!receivedDir.isDirectory()) {
            logger.log(Level.WARNING, "Received file path is not a directory: {0}", receivedDir.getAbsolutePath());
            return;
        }
        // Subdirectories are skipped below, and a null from listFiles on an I/O error is treated
        // as an empty directory.
        File[] files = receivedDir.listFiles();
        logger.log(Level.FINE, "Number of files to process: {0}", files != null ? files.length : 0);
        if(files != null) {
            for(File file : files) {
                if(file.isFile()) {
                    logger.log(Level.SEVERE, "Processing file: {0}", file.getName());
                    processFile(file);
                }
            }
        }
        logger.log(Level.FINE, "Completed processFile method.");
    }
    
    public void processFile(File zipFileHandler) {
        // 100 * 1024 * 1024 = 104,857,600 bytes, which fits in int before widening to long.
        long maxSizeBytes = 100 * 1024 * 1024; // 100MB

        // Oversized zips are never opened: the unzip directory is emptied and the zip goes
        // straight to the unprocessed directory.
        if (zipFileHandler.length() > maxSizeBytes) {
            Logger.getLogger("rcout").log(Level.SEVERE, "File too large to process: " + zipFileHandler.getName());
            new File(RCFileConstants.STATE_UNPROCESSED_DIR).mkdirs();
            cleanup(zipFileHandler, new File(RCFileConstants.STATE_UNZIP_DIR), false, new File(RCFileConstants.STATE_UNPROCESSED_DIR));
            return;
        }
        Logger logger = Logger.getLogger("rcout");
        String unprocessedDir = RCFileConstants.STATE_UNPROCESSED_DIR;
        String unzipDir = RCFileConstants.STATE_UNZIP_DIR;
        File unprocessedHandler = new File(unprocessedDir);
        File unzipHandler = new File(unzipDir);
        // Every path through the try assigns this before finally runs, so the initial true never
        // reaches cleanup by itself.
        boolean dataPersisted = true;
        try {
            logger.log(Level.SEVERE, "Processing file: {0}", zipFileHandler.getName());
            if (!unzipHandler.exists()) {
                unzipHandler.mkdirs();
                logger.log(Level.SEVERE, "Created unzip directory: {0}", unzipHandler.getAbsolutePath());
            }
            if (!unprocessedHandler.exists()) {
                unprocessedHandler.mkdirs();
                logger.log(Level.SEVERE, "Created unprocessed directory: {0}", unprocessedHandler.getAbsolutePath());
            }
            // Empty Properties come back if the zip has no fileProps.properties directly in the
            // unzip directory.
            Properties fileProps = unZipDataFile(zipFileHandler, unzipHandler.getAbsolutePath(), "fileProps.properties");
            String notificationType = fileProps.getProperty("notificationType");
            // A missing property passes null to Integer.parseInt, which throws
            // NumberFormatException; the catch below then sends the zip to the unprocessed
            // directory.
            int notifyID = Integer.parseInt(notificationType);
            logger.log(Level.SEVERE, "Notification type: {0}, Notify ID: {1}", new Object[]{notificationType, notifyID});
            ModuleFileProcessorIfc listener = listenerRegistry.get(notifyID);
            if (listener != null) {
                Properties resultProps = listener.processFile(fileProps, unzipHandler.getAbsolutePath());
                // Only a null result means success; any returned Properties, even an empty one,
                // counts as failure and the zip is kept.
                dataPersisted = resultProps == null; // Data is persisted if no error properties are returned
                logger.log(Level.SEVERE, "File processed. Data persisted: {0}", dataPersisted);
            } else {
                logger.log(Level.WARNING, "No listener found for Notify ID: {0}", notifyID);
                dataPersisted = false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, MessageFormat.format("Exception while processing file {0}", zipFileHandler.getName()), e);
            dataPersisted = false;
        } finally {
            // Runs for success, a missing listener and exceptions alike, so the unzip directory is
            // emptied after every file.
            cleanup(zipFileHandler, unzipHandler, dataPersisted, unprocessedHandler);
        }
    }
    private Properties unZipDataFile(File zipFileHandler, String destinationDir, String fileToExtract) throws Exception {
        Properties fileProps = new Properties();
        Logger logger = Logger.getLogger("rcout");
        if (!zipFileHandler.exists()) {
            logger.log(Level.SEVERE, "SecurityViolation: File does not exist");
            throw new IllegalStateException("SecurityViolation : File does not exist");
        }
        logger.log(Level.SEVERE, "Unzipping file: {0}", zipFileHandler.getAbsolutePath());
        File destDir = new File(destinationDir);
        ZipHandler.getInstance().unZipFiles(zipFileHandler, destDir);
        // Only top-level entries of the destination are scanned; the first one whose name matches
        // is loaded and the loop stops.
        File[] files = destDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().equals(fileToExtract)) {
                    try (FileInputStream fis = new FileInputStream(file)) {
                        fileProps.load(fis);
                    }
                    break;
                }
            }
        }
        logger.log(Level.SEVERE, "Completed unzipping and extracting properties.");
        return fileProps;
    }
    private void cleanup(File zipFile, File unzipDir, boolean dataPersisted, File unprocessedDir) {
        Logger logger = Logger.getLogger("rcout");
        // File.delete removes only files and empty directories, so an extracted subdirectory with
        // contents stays behind.
        File[] files = unzipDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        if (dataPersisted) {
            zipFile.delete();
            logger.log(Level.SEVERE,"Data persisted. Deleted original and extracted files.");
        } else {
            // Keeps the original name inside the unprocessed directory; if the rename fails the
            // zip stays in the received directory and the next run picks it up again.
            File target = new File(unprocessedDir, zipFile.getName());
            zipFile.renameTo(target);
            logger.log(Level.WARNING, "Data not persisted. Moved file to: {0}", target.getAbsolutePath());
        }
    }
}
