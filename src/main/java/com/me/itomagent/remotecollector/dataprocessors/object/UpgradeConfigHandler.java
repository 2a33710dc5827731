/*
 * Handles an upgrade request that arrives as a Properties payload. processData checks free disk
 * space, the deploy folder, the upgrade archive and its signature, and reports each outcome to the
 * server through UpgradeStatusHandler. When the archive verifies, upgradePoller copies the
 * platform's extractor into the deploy folder and extracts only the files the server allows for
 * this OS. It then fills installer.properties with local settings, builds the platform install
 * config from a template, and writes a startUpgrade.lck marker before the service restarts. An
 * exception inside these checks and steps reports UPGRADE FAILED, sends the logs and empties the
 * deploy folder.
 */
package com.me.itomagent.remotecollector.dataprocessors.object;

import com.adventnet.um.UMCertificateUtil;
import com.me.itomagent.common.util.ZipHandler;
import com.me.itomagent.remotecollector.communication.fw.RCProxyHandler;
import com.me.itomagent.remotecollector.dataprocessors.file.UpgradeFileHandler;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleRegistrationID;
import com.me.itomagent.remotecollector.datatransfer.handler.ModuleRegistryHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.datatransfer.sessions.ServerSessionHandler;
import com.me.itomagent.remotecollector.fw.ObjectHolder;
import com.me.itomagent.remotecollector.fw.RCFileConstants;
import com.me.itomagent.remotecollector.fw.RCSystemMonitor;
import com.me.itomagent.remotecollector.fw.RemoteCollectorUtil;
import com.me.itomagent.remotecollector.startup.fw.RemoteCollectorStarter;
import com.me.itomagent.remotecollector.upgrade.UpgradeStatusHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeConfigHandler implements ModuleDataProcessorIfc {

    /**
     * Evaluated once at class load. It selects the extractor binary, the allowed-files key, the
     * installer command and which config builder runs.
     */
    private static boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");

    private static UpgradeConfigHandler instance = null;

    /**
     * Synchronized so that concurrent first calls build a single instance, and so the
     * constructor's registration happens only once.
     */
    public static synchronized UpgradeConfigHandler getInstance() {
        if (instance == null) {
            instance = new UpgradeConfigHandler();
        }
        return instance;
    }

    /**
     * Any exception from registering with ModuleRegistryHandler is swallowed, so getInstance still
     * returns an instance when registration failed.
     */
    private UpgradeConfigHandler() {
        try {
            ModuleRegistryHandler.registerForProcessing(ModuleRegistrationID.UPGRADE, this);
        } catch (Exception ex) {

        }
    }

    @Override
    public Properties processData(DataContainer object) throws Exception {
        object.getUserProperties();
        // The payload must be a Properties. This cast and the logging run before the try block, so
        // a wrong type propagates to the caller and no status is sent to the server.
        Properties props = (Properties) object.getObjectData();
        Logger.getLogger("rcout").log(Level.INFO, "  " + object.getSensorID() + " :: " + props);
        props.getProperty("DEPLOY");
        try {
            RCSystemMonitor monitor = new RCSystemMonitor();
            // The disk reading is parsed as a long. A missing "usable" key falls back to "0",
            // which fails the check whenever the required amount is positive. A non-numeric value
            // throws NumberFormatException, which the catch below turns into UPGRADE FAILED.
            Properties diskProps = monitor.printDiskSpace(RCFileConstants.rootDir);
            Logger.getLogger("rcout").log(Level.SEVERE, " Available disk space for upgrade: " + diskProps.getProperty("usable", "0") + " GB");
            if (Long.parseLong(diskProps.getProperty("usable", "0")) < RCFileConstants.REQUIRED_DISK_SPACE) {
                UpgradeStatusHandler.getInstance().sendStatusToServer("INSUFFICIENT DISK SPACE");
                Logger.getLogger("rcout").log(Level.SEVERE, "UpgradeConfigHandler : Insufficient disk space for upgrade. Required: 1 GB, Available: " + diskProps.getProperty("usable", "0") + " GB");

            } else if (!new File(RCFileConstants.DEPLOY_DIR).exists()) {
                UpgradeStatusHandler.getInstance().sendStatusToServer("UPGRADE FOLDER MISSING");
            } else if (!new File(RCFileConstants.DEPLOYER_ZIP).exists()) {
                UpgradeStatusHandler.getInstance().sendStatusToServer("UPGRADE FILE MISSING");
            } else if (UMCertificateUtil.getInstance().verifyPatchFromKeyStore(RCFileConstants.DEPLOYER_ZIP)) {
                Logger.getLogger("rcout").log(Level.INFO, "UpgradeConfigHandler : Upgrade file verified successfully. Upgrade will be started.");
                UpgradeStatusHandler.getInstance().sendStatusToServer("UPGRADE WILL BE STARTED");
                // The boolean result is ignored. Any failing step surfaces as an IOException and
                // reaches the catch below, so the restart is skipped.
                upgradePoller(props);
                try {
                    // If the thread is interrupted during the two-second pause, the restart is
                    // skipped and the interrupt flag is restored for the caller.
                    Thread.sleep(2000);
                    RemoteCollectorStarter.restartService();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            } else {
                // A rejected archive also clears the deploy folder, so a later request starts from
                // an empty folder.
                UpgradeStatusHandler.getInstance().sendStatusToServer("INVALID FILE RECEIVED");
                UpgradeFileHandler.deleteAllFilesInFolder(RCFileConstants.DEPLOY_DIR);
            }
        } catch (Exception e) {
            Logger.getLogger("rcout").log(Level.SEVERE, "UpgradeConfigHandler : Exception in processing upgrade data : " + e.getMessage(), e);
            UpgradeStatusHandler.getInstance().sendStatusToServer("UPGRADE FAILED");
            // On any failure inside the try, the log files are sent through ConfigUpdator and the
            // deploy folder is emptied.
            ConfigUpdator.getInstance().sendLogsFile();
            UpgradeFileHandler.deleteAllFilesInFolder(RCFileConstants.DEPLOY_DIR);

        }
        // Every path through the method returns null.
        return null;
    }

    /**
     * The step order matters. installer.properties must be updated before
     * updateSilentInstallationFile reads it, and the lock file is written last, so it exists only
     * when every earlier step succeeded.
     */
    private boolean upgradePoller(Properties propsFromServer) throws IOException {
        // Resolved to a canonical absolute path, so a relative DEPLOYER_ZIP is taken against the
        // process working directory.
        String zipFilePath = new File(RCFileConstants.DEPLOYER_ZIP).getCanonicalPath();
        String outputDir = RCFileConstants.DEPLOY_DIR;
        move7ZipFile();
        Logger.getLogger("rcout").log(Level.INFO, "TZ file movement completed successfully.");
        List<String> allowedFiles = null;
        if (isWindows) {
            // The allowed-files list comes from the server payload under an OS-specific key. The
            // unchecked cast accepts any List, and an absent key passes null on to ZipHandler.
            allowedFiles = (List<String>) (propsFromServer.get("WINDOWS_ALLOWED_FILES"));
        } else {
            allowedFiles = (List<String>) (propsFromServer.get("LINUX_ALLOWED_FILES"));
        }
        unzipUpgradePack(zipFilePath, outputDir, allowedFiles);
        Logger.getLogger("rcout").log(Level.INFO, "Unzip completed successfully.");
        updateInstallerProperties(outputDir);
        Logger.getLogger("rcout").log(Level.INFO, "Updating installer properties completed successfully.");
        updateSilentInstallationFile(outputDir);
        Logger.getLogger("rcout").log(Level.INFO, "ISS file renamed successfully.");
        createUpgradeFile();
        Logger.getLogger("rcout").log(Level.INFO, "Installer script started successfully.");

        return true;
    }

    private void createUpgradeFile() throws IOException {
        Logger.getLogger("rcout").log(Level.INFO, "Create start upgrade lock file.");
        // The marker goes in rootDir. FileOutputStream truncates an existing marker rather than
        // appending to it.
        File file = new File(RCFileConstants.rootDir + File.separator + "startUpgrade.lck");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write("Start Upgrade\n".getBytes());
            fos.flush();
        } catch (FileNotFoundException e) {
            Logger.getLogger("rcout").log(Level.SEVERE, "Upgrade lock file not found: " + e.getMessage(), e);
            throw e;
        } catch (IOException e) {
            Logger.getLogger("rcout").log(Level.SEVERE, "Error writing to upgrade lock file: " + e.getMessage(), e);
            throw e;
        }
        Logger.getLogger("rcout").log(Level.INFO, "Upgrade lock file created successfully.");
    }

    /**
     * REPLACE_EXISTING overwrites a copy left by an earlier attempt. A missing source binary
     * throws an IOException that fails the whole upgrade.
     */
    private void move7ZipFile() throws IOException {
        if (isWindows) {
            Files.copy(Paths.get(RCFileConstants.WIN_7ZA_EXE), Paths.get(RCFileConstants.DEPLOY_DIR, "7za.exe"), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(Paths.get(RCFileConstants.LIN_7ZZS), Paths.get(RCFileConstants.DEPLOY_DIR, "7zzs"), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Launches the platform installer without waiting for it to finish. stdout and stderr go to
     * files in outputDir, replacing their previous contents.
     */
    public void startScript(String outputDir) throws IOException {
        Logger logger = Logger.getLogger("rcout");
        String logFilePath = new File(outputDir + File.separator + "installer_out.log").getCanonicalPath();
        String errFilePath = new File(outputDir + File.separator + "installer_err.log").getCanonicalPath();
        List<String> commandToBeExecuted = new ArrayList<>();

        if (isWindows) {
            commandToBeExecuted.add("cmd.exe");
            commandToBeExecuted.add("/C");
            commandToBeExecuted.add(RCFileConstants.INSTALLER_BAT);
        } else {
            File installerSh = new File(RCFileConstants.INSTALLER_SH);
            // If setExecutable reports failure, the method falls back to running chmod and waits
            // for it. chmod's exit code is not checked, and an IOException from starting chmod
            // propagates.
            if (!installerSh.setExecutable(true)) {
                logger.warning("Could not set executable permission on installer.sh");
                // Alternative: Run chmod via process builder
                try {
                    ProcessBuilder chmodBuilder = new ProcessBuilder("chmod", "+x", RCFileConstants.INSTALLER_SH);
                    Process chmodProcess = chmodBuilder.start();
                    chmodProcess.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.log(Level.SEVERE, "Interrupted while setting executable permission", e);
                }
            }
            // The script is run through sh with INSTALLER_SH as its argument.
            commandToBeExecuted.add("sh");
            commandToBeExecuted.add(RCFileConstants.INSTALLER_SH);
        }
        ProcessBuilder probuilder = new ProcessBuilder(commandToBeExecuted);
        // The installer runs with outputDir as its working directory, so relative paths inside the
        // script resolve against the deploy folder.
        probuilder.directory(new File(outputDir));
        probuilder.redirectOutput(new File(logFilePath));
        probuilder.redirectError(new File(errFilePath));

        probuilder.start();
        logger.info("Detached script process started successfully.");
    }

    private void unzipUpgradePack(String zipFilePath, String destDir, List<String> allowed_Files) throws IOException {
        // Delegates to ZipHandler, passing DEPLOY_DIR as an extra argument alongside the
        // destination and the allowed list.
        ZipHandler.getInstance().unZipFiles(new File(zipFilePath), new File(destDir), RCFileConstants.DEPLOY_DIR, allowed_Files);
    }

    /**
     * On Windows, DPI, NFG and SPD sensors use the setup_NPS.iss template and others use
     * setup_Poller.iss. The filled result is written to setup.iss. On other systems,
     * installer_template.properties is filled into installer_config.properties.
     */
    private void updateSilentInstallationFile(String outputDir) throws IOException {
        if (isWindows) {
            File propertiesFile = new File(outputDir, "installer.properties");
            File rcTemplateFile = null;
            File issFile = new File(outputDir, "setup.iss");
            if (RemoteCollectorUtil.isDPI || RemoteCollectorUtil.isNFG || RemoteCollectorUtil.isSPD) {
                rcTemplateFile = new File(outputDir, "setup_NPS.iss");
            } else {
                rcTemplateFile = new File(outputDir, "setup_Poller.iss");
            }
            if (rcTemplateFile == null) {
                Logger.getLogger("rcout").log(Level.SEVERE, "setup.iss file not found in ZIP.");
                throw new IOException("setup.iss file not found in ZIP.");
            }
            constructWindowsInstallerFile(rcTemplateFile.getPath(), propertiesFile.getPath(), issFile.getPath());
        } else {
            File install_config = new File(outputDir, "installer_template.properties");
            File propertiesFile = new File(outputDir, "installer.properties");
            constructLinuxInstallerFile(install_config.getPath(), propertiesFile.getPath(), outputDir + File.separator + "installer_config.properties");
            Logger.getLogger("rcout").log(Level.INFO, "No need to rename ISS file for non-Windows systems.");
        }
    }

    /**
     * Gathers the local values that installer.properties should hold, then passes them to the
     * helper that rewrites the file.
     */
    private void updateInstallerProperties(String outputDir) throws IOException {

        Map<String, String> updates = new HashMap<>();
        // UNIQUE_ID may be absent, which gives a null value. The helper then drops any existing
        // liteProbeAuthKey line and adds nothing in its place.
        updates.put("liteProbeAuthKey", RemoteCollectorUtil.getRCProp().getProperty("UNIQUE_ID"));
        updates.put("isProxyConfigured", RCProxyHandler.getInstance().isProxyEnabled() ? "Y" : "N");
        boolean needNetworkAdapter = RemoteCollectorUtil.isDPI || RemoteCollectorUtil.isNFG || RemoteCollectorUtil.isSPD;
        // Codes are NFG 0, DPI 1, SPD 2, anything else 3. NFG is tested first, so it wins when
        // more than one flag is set.
        if (RemoteCollectorUtil.isNFG) {
            updates.put("sensorType", "0");
        } else if (RemoteCollectorUtil.isDPI) {
            updates.put("sensorType", "1");
        } else if (RemoteCollectorUtil.isSPD) {
            updates.put("sensorType", "2");
        } else {
            updates.put("sensorType", "3");
        }
        if (RCProxyHandler.getInstance().isProxyEnabled()) {
            updates.put("proxyPassword", RemoteCollectorUtil.getRCProp().getProperty("PROXY_PASSWORD"));
        } else {
            // Without a proxy the literal text ' ' (quote, space, quote) is written as the
            // password value.
            updates.put("proxyPassword", "' '");
        }
        if (isWindows && needNetworkAdapter) {
            // ETHERNET_FULL is expected as two comma-separated parts, and only the trimmed first
            // part is kept. For example, "Adapter A, 5" gives "Adapter A". Any other part count
            // leaves NetworkAdapter unset, and a missing property throws when split is called.
            String fullNetworkAdapter = RemoteCollectorUtil.getRCProp().getProperty("ETHERNET_FULL");
            String[] parts = fullNetworkAdapter.split(",");
            if (parts.length == 2) {
                String adapterInfo = parts[0].trim();
                updates.put("NetworkAdapter", adapterInfo);
            }
        }
        updates.put("ETHERNET_SELECTED", RemoteCollectorUtil.getRCProp().getProperty("ETHERNET_SELECTED", "0"));
        String installationLocation = new File(RCFileConstants.rootDir).getCanonicalPath();
        Logger.getLogger("rcout").log(Level.INFO, "Installation Location is being set to: " + installationLocation);
        // Everything from the last "PacketSensor" onward is replaced. For example,
        // /opt/x/PacketSensor/bin becomes /opt/x/RemoteCollector. A path without that text is kept
        // unchanged.
        int lastIndex = installationLocation.lastIndexOf("PacketSensor");
        if (lastIndex != -1) {
            installationLocation = installationLocation.substring(0, lastIndex) + "RemoteCollector";
            Logger.getLogger("rcout").log(Level.INFO, "Installation Location modified to: " + installationLocation);
        }
        updates.put("installationLocation", installationLocation);

        // The primary server is written only when both session flags are true. Otherwise the
        // standby name and port are used.
        if (ServerSessionHandler.main_server_status && ServerSessionHandler.connected_with_primary) {
            updates.put("opmServerName", ObjectHolder.getServerCommAPI().getMsServerName());
            updates.put("opmServerPort", String.valueOf(ObjectHolder.getServerCommAPI().getMsServerPort()));
        } else {
            updates.put("opmServerName", ObjectHolder.getServerCommAPI().getMsStandbyServerName());
            updates.put("opmServerPort", String.valueOf(ObjectHolder.getServerCommAPI().getMsStandbyServerPort()));
        }
        // call helper
        updateInstallerProperties(outputDir, updates);
    }

// --- helper that actually writes the file ---
    private void updateInstallerProperties(String outputDir, Map<String, String> updates) throws IOException {
        // A missing file only logs and returns without error. The builder step that follows reads
        // the same file and fails there instead.
        File propertiesFile = new File(outputDir, "installer.properties");

        if (!propertiesFile.exists()) {
            Logger.getLogger("rcout").log(Level.SEVERE, "installer.properties file not found in ZIP.");
            return;
        }
        Logger.getLogger("rcout").log(Level.INFO, "Updating installer.properties file.");

        List<String> lines = new ArrayList<>();
        Set<String> updatedKeys = new HashSet<>();

        try (BufferedReader reader = new BufferedReader(new FileReader(propertiesFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmedLine = line.trim();
                boolean keyMatched = false;

                // A line matches when its trimmed text starts with key followed directly by "=".
                // So "key = v" with spaces is not matched, and the key is appended again at the
                // end. Every line carrying a matched key is rewritten.
                for (String key : updates.keySet()) {
                    if (trimmedLine.startsWith(key + "=")) {
                        String value = updates.get(key);
                        if (value != null) {
                            lines.add(key + "=" + value);
                            updatedKeys.add(key);
                        }
                        keyMatched = true;
                        break;
                    }
                }
                if (!keyMatched) {
                    lines.add(line);
                }
            }
        }
        // Keys not already present are appended after the existing lines. Their order follows
        // HashMap iteration, so it is unspecified.
        for (Map.Entry<String, String> entry : updates.entrySet()) {
            if (!updatedKeys.contains(entry.getKey()) && entry.getValue() != null) {
                lines.add(entry.getKey() + "=" + entry.getValue());
            }
        }

        // The whole file is rewritten with the platform default charset, since FileReader and
        // FileWriter use it for both the read and the write.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(propertiesFile))) {
            for (String updatedLine : lines) {
                writer.write(updatedLine);
                writer.newLine();
            }
        }

        Logger.getLogger("rcout").log(Level.INFO, "installer.properties updated successfully.");
    }

    @Override
    public DataContainer processOnDemandData(DataContainer object) throws Exception {
        return null;
    }

    @Override
    public int getModuleID() {
        return 0;
    }

    @Override
    public void shutDown() {
        // No specific implementation needed for this handler
    }

    /**
     * Fills the Linux config template line by line. The values are loaded with Properties.load,
     * which applies standard properties escape rules to backslashes.
     */
    private void constructLinuxInstallerFile(String templateFilePath, String dynamicPropsPath, String outputFilePath) throws IOException {
        Properties dynamicProps = new Properties();
        try (FileInputStream propStream = new FileInputStream(dynamicPropsPath)) {
            dynamicProps.load(propStream);
        }

        List<String> outputLines = new ArrayList<>();
        List<String> templateLines = Files.readAllLines(Paths.get(templateFilePath));
        for (String line : templateLines) {
            // Each template line takes exactly one branch, so a line naming installationLocation
            // never gets the generic key substitution.
            String updatedLine = line;

            // Special handling for installationLocation
            if (line.contains("installationLocation")) {
                Logger.getLogger("rcout").log(Level.INFO, "Installation Location is being set :: " + dynamicProps);
                // The literal word installationLocation is replaced by the stored path. The
                // PacketSensor rewrite is applied again here, and a missing property throws when
                // lastIndexOf is called.
                String installationLocation = dynamicProps.getProperty("installationLocation");
                Logger.getLogger("rcout").log(Level.INFO, "Installation Location is being set to: " + installationLocation);
                int lastIndex = installationLocation.lastIndexOf("PacketSensor");
                if (lastIndex != -1) {
                    installationLocation = installationLocation.substring(0, lastIndex) + "RemoteCollector";
                    Logger.getLogger("rcout").log(Level.INFO, "Installation Location modified to: " + installationLocation);
                }
                updatedLine = updatedLine.replace("installationLocation", installationLocation);
            } else if (line.startsWith("PROTOCOL")) {
                // The template text holds four escaped empty quoted slots. The sensor type decides
                // which slot gets its name, using the same NFG, DPI, SPD order as sensorType. A
                // PROTOCOL line that differs from this exact text is left unchanged.
                String templateProtocol = "PROTOCOL=\\\"\\\",\\\"\\\",\\\"\\\",\\\"\\\"";
                if (RemoteCollectorUtil.isNFG) {
                    Logger.getLogger("rcout").log(Level.INFO, "NFG is true");
                    updatedLine = updatedLine.replace(templateProtocol, "PROTOCOL=\\\"\\\",\\\"\\\",\\\"\\\",\\\"NetFlow Generator\\\"");
                } else if (RemoteCollectorUtil.isDPI) {
                    Logger.getLogger("rcout").log(Level.INFO, "DPI is true");
                    updatedLine = updatedLine.replace(templateProtocol, "PROTOCOL=\\\"\\\",\\\"DPI Engine\\\",\\\"\\\",\\\"\\\"");
                } else if (RemoteCollectorUtil.isSPD) {
                    Logger.getLogger("rcout").log(Level.INFO, "SPD is true");
                    updatedLine = updatedLine.replace(templateProtocol, "PROTOCOL=\\\"\\\",\\\"\\\",\\\"NetSpeed Tracker\\\",\\\"\\\"");
                } else {
                    Logger.getLogger("rcout").log(Level.INFO, "Mini Poller is true");
                    updatedLine = updatedLine.replace(templateProtocol, "PROTOCOL=\\\"Mini Poller\\\",\\\"\\\",\\\"\\\",\\\"\\\"");
                }
            } else if (line.startsWith("ETHERNET_VALUE")) {
                // Special handling for ETHERNET_VALUE
                if (RemoteCollectorUtil.isDPI || RemoteCollectorUtil.isNFG || RemoteCollectorUtil.isSPD) {
                    Logger.getLogger("rcout").log(Level.INFO, "Ethernet Value is being set for NFG/DPI/SPD");
                    String ethernetValue = dynamicProps.getProperty("ETHERNET_SELECTED");
                    // "1" is used only when ETHERNET_SELECTED is missing or empty.
                    // updateInstallerProperties normally writes it, with a default of "0".
                    if (ethernetValue == null || ethernetValue.isEmpty()) {
                        ethernetValue = "1";
                    }
                    updatedLine = "ETHERNET_VALUE=\\\"" + ethernetValue + "\\\"";
                } else {
                    Logger.getLogger("rcout").log(Level.INFO, "Ethernet Value is being set for Mini Poller");
                    // For a Mini Poller the line is blanked but still written, so the output keeps
                    // the same line count as the template.
                    updatedLine = "";
                }
            } else {
                // Every property key is replaced as a plain substring wherever it appears in the
                // line. For example, "TYPE=sensorType" becomes "TYPE=3". Keys are visited in
                // unspecified order, so a key that is a substring of another can change the
                // result.
                for (String key : dynamicProps.stringPropertyNames()) {
                    String value = dynamicProps.getProperty(key);
                    // Replace occurrences of the key in the line
                    updatedLine = updatedLine.replace(key, value);
                }
            }
            // The finished file is created if absent and truncated if present, so no content from
            // a previous run survives.
            outputLines.add(updatedLine);
        }

        // Write the updated lines to the output file
        Files.write(Paths.get(outputFilePath), outputLines, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        Logger.getLogger("rcout").log(Level.INFO, "File updated successfully at: " + outputFilePath);
    }

    /**
     * Parses the properties by hand instead of calling Properties.load, so backslashes in Windows
     * paths such as C:\dir stay literal rather than being read as escapes.
     */
    private void constructWindowsInstallerFile(String templateFilePath, String dynamicPropsPath, String outputFilePath) throws IOException {
        // Load properties from the properties file
        Properties dynamicProps = new Properties();
        try (BufferedReader reader = new BufferedReader(new FileReader(dynamicPropsPath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Skip empty lines and comments
                if (line.trim().isEmpty() || line.trim().startsWith("#") || line.trim().startsWith("!")) {
                    continue;
                }
                // Split the line into key and value based on the first "=", or else the first ":"
                int delimiterPos = line.indexOf('=');
                if (delimiterPos < 0) {
                    delimiterPos = line.indexOf(':');
                }
                if (delimiterPos < 0) {
                    continue; // No key-value pair found, skip this line
                }
                String key = line.substring(0, delimiterPos).trim();
                String value = line.substring(delimiterPos + 1).trim();
                // When a key repeats, the later line overwrites the earlier value.
                dynamicProps.setProperty(key, value);
            }
        }
        // Read the template content from the file
        try {
            String content = new String(Files.readAllBytes(Paths.get(templateFilePath)), StandardCharsets.UTF_8);

            // Replace placeholders in the template with values from properties
            for (String key : dynamicProps.stringPropertyNames()) {
                // Placeholders are written as !key!. For example, !opmServerPort! is replaced by
                // the stored port, and placeholders with no matching key stay in the output.
                String placeholder = "!" + key + "!";
                String value = dynamicProps.getProperty(key);
                content = content.replace(placeholder, value);
            }

            // Write the updated content to the output file
            Files.write(Paths.get(outputFilePath), content.getBytes(StandardCharsets.UTF_8));
            Logger.getLogger("rcout").log(Level.INFO, "Placeholders replaced successfully. Output written to " + outputFilePath);

        } catch (IOException e) {
            // The IOException is printed, then rethrown wrapped with a message, so the success log
            // after the block runs only when the write completed.
            e.printStackTrace();
            throw new IOException("Error processing files: " + e.getMessage(), e);
        }
        Logger.getLogger("rcout").log(Level.INFO, "File updated successfully at: " + outputFilePath);
    }
}
