/*
 * Handles an upgrade or certificate file that arrived through the module registry, and reports
 * each stage to the server through UpgradeStatusHandler. processFile first requires the file to
 * lie under the root directory and checks usable disk space, then branches on the fileType
 * property. A Certificate file is moved into a tempCert folder under CONF_DIR and unzipped, its
 * keystore and config are lifted one folder up, and the certificates are imported. Any other file
 * empties and recreates DEPLOY_DIR and is moved there, and its properties are written to the
 * installer properties file. That file is accepted only if the deployer ZIP passes keystore
 * signature verification. The singleton registers itself for UPGRADE_ZIP_FILE when getInstance
 * first creates it, and the static helpers deleteAllFilesInFolder and moveFilesToParent do the
 * folder clean-up and file moves.
 */
package com.me.itomagent.remotecollector.dataprocessors.file;

import com.adventnet.um.UMCertificateUtil;
import com.me.itomagent.common.util.ZipHandler;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleFileProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleRegistrationID;
import com.me.itomagent.remotecollector.datatransfer.handler.ModuleRegistryHandler;
import com.me.itomagent.remotecollector.fw.RCFileConstants;
import com.me.itomagent.remotecollector.fw.RCSystemMonitor;
import com.me.itomagent.remotecollector.upgrade.UpgradeStatusHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeFileHandler implements ModuleFileProcessorIfc {

    private static UpgradeFileHandler instance = null;
    private static final Logger LOGGER = Logger.getLogger("rcout");

    private UpgradeFileHandler() {
        try {
            // Any exception from registration is swallowed, so getInstance still returns an
            // instance when registration fails.
            ModuleRegistryHandler.registerForProcessing(ModuleRegistrationID.UPGRADE_ZIP_FILE, this);

        } catch (Exception e) {
        }
    }

    /**
     * Synchronized so that concurrent first calls create, and therefore register, only one
     * instance.
     */
    public synchronized static UpgradeFileHandler getInstance() {
        if (instance == null) {
            instance = new UpgradeFileHandler();
        }
        return instance;
    }

    /**
     * Returns null on every path and never throws to the caller; the outcome reaches the server
     * only as a status string: INVALID FILE RECEIVED, INSUFFICIENT DISK SPACE, FILE RECEIVED,
     * POLLER READY TO UPGRADE or FILE DOWNLOAD FAILED.
     */
    @Override
    public Properties processFile(Properties fileProps, String filePath) {
        try {
            // Validate the file path against the root directory
            File rootDir = new File(RCFileConstants.rootDir);
            File srcFile = new File(filePath);
            // Both sides are canonicalised, so a path containing .. is compared by where it
            // resolves. For a file outside the root, INVALID FILE RECEIVED is sent, and the
            // IOException thrown next lands in the outer catch, which then also sends FILE
            // DOWNLOAD FAILED.
            if (!srcFile.getCanonicalPath().startsWith(rootDir.getCanonicalPath())) {
                Logger.getLogger("rcout").log(Level.SEVERE, "File path is not within the root directory: "
                        + RCFileConstants.rootDir);
                UpgradeStatusHandler.getInstance().sendStatusToServer("INVALID FILE RECEIVED");
                throw new IOException("File path is not within the root directory: " + RCFileConstants.rootDir);
            }

            RCSystemMonitor rcSystemMonitor = new RCSystemMonitor();
            Properties diskProperties = rcSystemMonitor.printDiskSpace(RCFileConstants.rootDir);
            // A missing usable property defaults to "0", so unknown free space counts as
            // insufficient. A non-numeric value makes Long.parseLong throw into the outer catch.
            if (Long.parseLong(diskProperties.getProperty("usable", "0")) < RCFileConstants.REQUIRED_DISK_SPACE) {
                UpgradeStatusHandler.getInstance().sendStatusToServer("INSUFFICIENT DISK SPACE");
                Logger.getLogger("rcout").log(Level.SEVERE,
                        "UpgradeConfigHandler : Insufficient disk space for upgrade. Required: " + RCFileConstants.REQUIRED_DISK_SPACE
                        + " GB, Available: " + diskProperties.getProperty("usable", "0") + " GB");
                return null;
            }

            Logger.getLogger("rcout").log(Level.INFO, "Processing Upgrade File :: " + fileProps);
            Logger.getLogger("rcout").log(Level.INFO, "Processing filePath File :: " + filePath);
            Logger.getLogger("rcout").log(Level.INFO, "File received status sent to server.");
            String fileType = fileProps.getProperty("fileType");

            // Only the exact, case-sensitive value Certificate takes the certificate branch; a
            // missing fileType or any other value is handled as an upgrade package.
            if (fileType != null && fileType.equals("Certificate")) {
                String certDirPath = new File(RCFileConstants.CONF_DIR + File.separator + "tempCert").getCanonicalPath();
                // Clears earlier tempCert contents, including the folder itself, before the new
                // file arrives; mkdirs below recreates the folder.
                deleteAllFilesInFolder(certDirPath);
                Logger.getLogger("rcout").log(Level.INFO, "File type is Certificate, processing certificate file.");
                File certPath = new File(RCFileConstants.CONF_DIR + File.separator + "tempCert");
                if (!certPath.exists()) {
                    certPath.mkdirs();
                }
                Files.move(Paths.get(filePath), certPath.toPath(), StandardCopyOption.REPLACE_EXISTING);

                ZipHandler.getInstance()
                        .unZipFiles(new File(certPath.getCanonicalPath() + File.separator + "cert.zip"),
                                new File(RCFileConstants.CONF_DIR + File.separator + "tempCert"));

                File ppmCertificatePath = new File(
                        RCFileConstants.CONF_DIR + File.separator + "tempCert" + File.separator + "cert");
                // The lift step runs only when the archive produced a cert subfolder. For example,
                // CONF_DIR/tempCert/cert/manageengine.keystore becomes
                // CONF_DIR/tempCert/manageengine.keystore; a listed file that is absent is logged
                // and skipped by moveFilesToParent.
                if (ppmCertificatePath.exists()) {
                    List<String> listofPaths = new ArrayList<>();
                    File filePathKey = new File(
                            RCFileConstants.CONF_DIR + File.separator + "tempCert" + File.separator + "cert"
                            + File.separator + "manageengine.keystore");
                    File filePathConfig = new File(RCFileConstants.CONF_DIR + File.separator + "tempCert"
                            + File.separator + "cert" + File.separator + "um_instance.config");
                    listofPaths.add(filePathKey.getCanonicalPath());
                    listofPaths.add(filePathConfig.getCanonicalPath());

                    moveFilesToParent(listofPaths);
                }

                // Import certificates
                UMCertificateUtil.getInstance().importCertificates();
                Logger.getLogger("rcout").log(Level.INFO,
                        "Certificate file moved to: " + certPath.getAbsolutePath());

                // The certificate branch ends here without a further status, so none of the deploy
                // steps below run for a certificate.
                return null;
            }
            Logger.getLogger("rcout").log(Level.INFO,
                    "Deleting all files in deploy directory. :: " + RCFileConstants.DEPLOY_DIR);
            // Removes DEPLOY_DIR itself along with its contents, which is why the mkdirs below
            // must run before the move into it.
            deleteAllFilesInFolder(new File(RCFileConstants.DEPLOY_DIR).getCanonicalPath());
            Logger.getLogger("rcout").log(Level.INFO, "Deleted all files in deploy directory.");

            // Send status to server
            UpgradeStatusHandler.getInstance().sendStatusToServer("FILE RECEIVED");

            Logger.getLogger("rcout").log(Level.INFO,
                    "PPMCertificate imported successfully.");

            Logger.getLogger("rcout").log(Level.INFO, "Preparing to delete and recreate deploy directory.");

            File deployfile = new File(RCFileConstants.DEPLOY_DIR);
            deployfile.mkdirs();
            Logger.getLogger("rcout").log(Level.INFO, "Deploy directory recreated.");

            Files.move(new File(filePath).toPath(),
                    new File(RCFileConstants.DEPLOY_DIR).toPath(), StandardCopyOption.REPLACE_EXISTING);
            Logger.getLogger("rcout").log(Level.INFO, "File moved to deploy directory.");

            String fullFilePath = Paths.get(RCFileConstants.DEPLOY_INSTALLER_PROPERTIES).toString();
            Logger.getLogger("rcout").log(Level.INFO, "Writing properties to file: " + fullFilePath);

        // Write properties to file
            try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(fullFilePath), StandardCharsets.UTF_8)) {
                // Each property is written raw as key=value on its own line rather than through
                // Properties.store, overwriting any existing installer properties file.
                // stringPropertyNames also includes keys that come from fileProps defaults.
                for (String key : fileProps.stringPropertyNames()) {
                    String value = fileProps.getProperty(key);
                    writer.write(key + "=" + value);
                    writer.newLine(); // Add a new line after each property
                }
            }
            Logger.getLogger("rcout").log(Level.SEVERE, "Generated ZIP Signature verificatopn :: " + UMCertificateUtil.getInstance().verifyPatchFromKeyStore(RCFileConstants.DEPLOYER_ZIP));

            // The signature is checked against DEPLOYER_ZIP. On failure INVALID FILE RECEIVED is
            // sent, and the deploy folder and its contents are deleted, so the received package
            // does not stay in DEPLOY_DIR.
            if (UMCertificateUtil.getInstance().verifyPatchFromKeyStore(RCFileConstants.DEPLOYER_ZIP)) {
                UpgradeStatusHandler.getInstance().sendStatusToServer("POLLER READY TO UPGRADE");
            } else {
                UpgradeStatusHandler.getInstance().sendStatusToServer("INVALID FILE RECEIVED");
                Logger.getLogger("rcout").log(Level.SEVERE, "Generated ZIP Signature verification failed, upgrade will not be started.");
                deleteAllFilesInFolder(RCFileConstants.DEPLOY_DIR);
            }
            Logger.getLogger("rcout").log(Level.INFO, "Poller ready to upgrade status sent to server.");

        } catch (Exception ex) {
            // Send status to server
            UpgradeStatusHandler.getInstance().sendStatusToServer("FILE DOWNLOAD FAILED");
            // The exception is logged to rcerr and not rethrown, so the caller gets the same null
            // as on success.
            Logger.getLogger("rcerr").log(Level.SEVERE, "Exception in processing file: " + ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Files.walk includes the start path, so the folder itself is deleted too. Reverse ordering
     * puts each child before its parent, so every directory is already empty when its turn comes.
     * A missing path or a regular file does nothing, and one failed delete is printed while the
     * rest continue.
     */
    public static void deleteAllFilesInFolder(String folderPath) throws IOException {
        Path rootPath = Paths.get(folderPath);

        if (Files.exists(rootPath) && Files.isDirectory(rootPath)) {
            Files.walk(rootPath)
                    .sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    });
        }
    }

    @Override
    public int getModuleID() {
        return ModuleRegistrationID.UPGRADE_ZIP_FILE;
    }

    @Override
    public void shutDown() {
    }

    /**
     * Moves each listed file into the folder above the one that holds it, keeping its name and
     * replacing any file already there. Entries that are missing, are directories, or have no
     * grandparent are logged and skipped.
     */
    public static void moveFilesToParent(final List<String> filesToMove) throws IOException {
        for (String filePath : filesToMove) {
            File file = new File(filePath);

            if (!file.exists() || !file.isFile()) {
                LOGGER.log(Level.SEVERE, "Skipping invalid file: " + filePath);
                continue;
            }

            // For a/b/c.txt this resolves to a, so the file lands in a as a/c.txt.
            File parentDir = file.getParentFile().getParentFile();
            if (parentDir == null) {
                LOGGER.log(Level.SEVERE, "Cannot determine parent for: " + filePath);
                continue;
            }

            File destFile = new File(parentDir, file.getName());
            Path sourcePath = file.toPath();
            Path destPath = destFile.toPath();

            Files.move(sourcePath, destPath, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.log(Level.SEVERE, "Moved: " + file.getName() + " -> " + destPath);
        }
    }
}
