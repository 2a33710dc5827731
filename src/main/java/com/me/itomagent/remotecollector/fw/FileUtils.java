/*
 * Static helpers for properties files and for deletion, logging to the rcout and rcerr loggers.
 * storeFile and loadProperties both go through checkAndCreatePropFile first, so a missing file is
 * created empty before it is written or read.
 */
package com.me.itomagent.remotecollector.fw;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUtils {

    public static final Logger REMOTE_COLLECTOR_OUT = Logger.getLogger("rcout");
    public static final Logger REMOTE_COLLECTOR_ERR = Logger.getLogger("rcerr");

    public static void storeFile(String filePath, Properties props, String commentStr) {
        // A write failure is logged, not thrown, so callers cannot tell that the write failed.
        File propsFile = checkAndCreatePropFile(filePath);
        try (FileOutputStream fs = new FileOutputStream(propsFile)) {
            props.store(fs, commentStr);
        } catch (Exception e) {
            REMOTE_COLLECTOR_ERR.log(Level.SEVERE, "storeFile() :: Error occurred while storing properties to file: " + filePath, e);
        }
    }

    public static Properties loadProperties(String filePath) throws IOException{
        Properties props = new Properties();
        // A missing file yields an empty Properties. Any read failure is logged and rethrown as an
        // IOException that carries only the path, not the original cause.
        File propsFile = checkAndCreatePropFile(filePath);
        try (FileInputStream fs = new FileInputStream(propsFile)) {
            props.load(fs);
            return props;
        } catch (Exception e) {
            REMOTE_COLLECTOR_ERR.log(Level.SEVERE, "loadProperties() :: Error occurred while loading properties from file: " + filePath, e);
            throw new IOException("Failed to load properties from file: " + filePath);
        }
    }

    public static File checkAndCreatePropFile(String filePath) {
        File propsFile = new File(filePath);
        if (!propsFile.exists()) {
            try {
                REMOTE_COLLECTOR_OUT.log(Level.INFO, "checkAndCreatePropFile() :: Creating properties file: " + filePath);
                // createNewFile throws when the parent directory is absent. The error is logged
                // and the File is returned anyway, so the caller's open then fails.
                propsFile.createNewFile();
            } catch (IOException e) {
                REMOTE_COLLECTOR_ERR.log(Level.SEVERE, "checkAndCreatePropFile() :: Error occurred while creating properties file: " + filePath, e);
            }
        }
        return propsFile;
    }

    /**
     * Deletes the contents recursively but leaves the given directory itself in place. Any entry
     * that cannot be deleted now is scheduled with deleteOnExit.
     */
    public static void deleteDirectory(File file){
        REMOTE_COLLECTOR_OUT.info("Going to delete directory::"+file.getAbsolutePath());
        if(!(file.exists())){
            REMOTE_COLLECTOR_OUT.info("Directory not exists::"+file.getAbsolutePath());
            return;
        }
        // listFiles returns null for a path that exists but is not a directory, so requireNonNull
        // throws NullPointerException there.
        for(File subfile : Objects.requireNonNull(file.listFiles())){
            if(subfile.isDirectory()){
                deleteDirectory(subfile);
            }
            if(!subfile.delete()){
                subfile.deleteOnExit();
            }
        }
    }

    /**
     * A missing file is only logged. A delete that fails is scheduled again for JVM exit.
     */
    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            if (file.delete()) {
                REMOTE_COLLECTOR_OUT.log(Level.INFO, "deleteFile() :: Successfully deleted file: " + filePath);
            } else {
                REMOTE_COLLECTOR_ERR.log(Level.SEVERE, "deleteFile() :: "
                        + "Failed to delete file: " + filePath + " . Will attempt to delete on exit.");
                file.deleteOnExit();
            }
        } else {
            REMOTE_COLLECTOR_OUT.log(Level.INFO, "deleteFile() :: File does not exist: " + filePath);
        }
    }

}
