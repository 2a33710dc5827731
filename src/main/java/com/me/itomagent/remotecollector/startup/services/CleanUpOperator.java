/*
 * Removes leftover files at startup from the install directory named by the "server.home" system
 * property. start deletes the old JRE directory and the script files meant for the other OS family
 * right away. It then runs the deployer-directory check once, on a scheduled thread, two minutes
 * later. That check compares the build number in the deployer's installer properties with the
 * running build. It deletes the deployer directory unless that directory holds a newer build, and
 * it also deletes it on any error while reading.
 */
package com.me.itomagent.remotecollector.startup.services;

import com.adventnet.nfg.request.NFGServletComm;
import com.me.itomagent.remotecollector.fw.FileUtils;
import com.me.itomagent.remotecollector.fw.RCFileConstants;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * This class performs the cleanup operations.
 */
public class CleanUpOperator {

    public static final Logger LOG = Logger.getLogger("rcout");

    /**
     * This method starts the cleanup operator.
     */
    public void start() {
        deleteOldJRE();
        deleteUnWantedScriptFile();
        // The deployer check is deferred rather than run inline, so start returns right after the
        // two synchronous deletions.
        Runnable r = this::clearDeployerDirIfNeeded;

        ScheduledExecutorService scheduler
                = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(r, 2, TimeUnit.MINUTES);
        // shutdown only stops new submissions. With the executor's default policy the task already
        // scheduled still runs after its two-minute delay, and the worker thread ends afterwards.
        scheduler.shutdown();
    }

    private static void deleteOldJRE() {
        // If "server.home" is unset, string concatenation yields the relative path "null/jre_old".
        File oldJRE = new File(System.getProperty("server.home") + File.separator + "jre_old");
        FileUtils.deleteDirectory(oldJRE);
    }

    private void clearDeployerDirIfNeeded() {
        File deployerDir = new File(RCFileConstants.DEPLOY_DIR);
        // Without a deployer directory there is nothing to compare or delete.
        if (!deployerDir.exists()) {
            LOG.info("Deployer directory does not exist, no need to clear upgrade folder.");
            return;
        }
        try {
            Properties installerProperties = FileUtils.loadProperties(RCFileConstants.DEPLOY_INSTALLER_PROPERTIES);
            // A missing DEPLOYER_BUILD_NO defaults to "0", which never exceeds a non-negative
            // running build, so the directory is then deleted.
            String deployerVersion = installerProperties.getProperty("DEPLOYER_BUILD_NO", "0");
            int deployerBuildNo = Integer.parseInt(deployerVersion);
            // Example: deployer build 5200 with running build 5100 keeps the directory, while a
            // deployer build of 5100 or lower deletes it. A non-numeric value makes parseInt throw
            // and lands in the catch below.
            if (deployerBuildNo <= NFGServletComm.rcBuildNumber) {
                LOG.info("Deployer file version and Current running version are same, clearing upgrade folder.");
                FileUtils.deleteDirectory(deployerDir);
            } else {
                LOG.info("Deployer file version and Current running version are different, not clearing upgrade folder.");
            }
        } catch (Exception e) {
            LOG.severe("Error while clearing upgrade folder: " + e.getMessage());
            // Any failure, including an unreadable properties file or a bad build number, also
            // clears the directory.
            FileUtils.deleteDirectory(deployerDir);
        }
    }

    private void deleteUnWantedScriptFile() {
        // The OS test picks which scripts go: Windows deletes the .sh scripts, and every other
        // system deletes the .bat scripts.
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            File binDir = new File(System.getProperty("server.home") + File.separator + "bin");
            File preStartersh = new File(binDir, "preStarter.sh");
            if (preStartersh.exists()) {
                if (preStartersh.delete()) {
                    LOG.info("Unwanted script file deleted successfully: " + preStartersh.getAbsolutePath());
                } else {
                    LOG.warning("Failed to delete unwanted script file: " + preStartersh.getAbsolutePath());
                    // When immediate deletion fails, for example on a locked file, deleteOnExit
                    // deletes the file when the JVM exits normally.
                    preStartersh.deleteOnExit();
                }
            }
            File serviceConversion = new File(binDir, "serviceConversion.sh");
            if (serviceConversion.exists()) {
                if (serviceConversion.delete()) {
                    LOG.info("Unwanted script file deleted successfully: " + serviceConversion.getAbsolutePath());
                } else {
                    LOG.warning("Failed to delete unwanted script file: " + serviceConversion.getAbsolutePath());
                    serviceConversion.deleteOnExit();
                }
            }
        } else {
            File binDir = new File(System.getProperty("server.home") + File.separator + "bin");
            File preStarterBat = new File(binDir, "preStarter.bat");
            if (preStarterBat.exists()) {
                if (preStarterBat.delete()) {
                    LOG.info("Unwanted script file deleted successfully: " + preStarterBat.getAbsolutePath());
                } else {
                    LOG.warning("Failed to delete unwanted script file: " + preStarterBat.getAbsolutePath());
                    preStarterBat.deleteOnExit();
                }
            }
            File setAPPPermissions = new File(binDir, "setAPPPermissions.bat");
            if (setAPPPermissions.exists()) {
                if (setAPPPermissions.delete()) {
                    LOG.info("Unwanted script file deleted successfully: " + setAPPPermissions.getAbsolutePath());
                } else {
                    LOG.warning("Failed to delete unwanted script file: " + setAPPPermissions.getAbsolutePath());
                    setAPPPermissions.deleteOnExit();
                }
            }
        }
    }

}
