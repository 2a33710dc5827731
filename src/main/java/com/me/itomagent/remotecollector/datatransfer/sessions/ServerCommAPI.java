/*
 * Loads the collector's configuration file once at construction and serves it through getters and
 * setters, keeping the typed host and port fields in step with the raw dsProps table. Outbound
 * work goes through the session that ServerSessionHandler returns at call time. sendData wraps an
 * object in a DataContainer stamped with the sensor ID. copyAndSendHPFile copies files into a
 * folder under the shared file directory, zips that folder together with a properties table, and
 * hands the zip path to the session. The shutDown flag makes both send paths throw, and setFileDir
 * must run before any file send because every file path is built from the static fileDir.
 */
package com.me.itomagent.remotecollector.datatransfer.sessions;

import com.adventnet.nfg.request.NFGServletComm;
import com.me.itomagent.common.util.ZipHandler;
import com.me.itomagent.remotecollector.datatransfer.file.FileHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainerUtil;
import com.me.itomagent.remotecollector.fw.RCFileConstants;
import com.me.itomagent.remotecollector.log.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ServerCommAPI {

    /**
     * Raw configuration table read from filePath. It is also the only store for
     * SwitchOverInterval, Retries and ReEstablishInterval, which have no typed field and are
     * parsed again on each read by their getters.
     */
    protected Properties dsProps = new Properties();
    /**
     * Starts true, so isFreshStart returns false until setWarmStart(false) is called.
     */
    private boolean warmStart = true;
    private boolean shutDown = false;
    private String filePath = RCFileConstants.CONF_PROPERTIES;
    private static final Logger LOGGER = LogManager.getInstance().getLogger("startup");
    /**
     * These time zone values change only in updateTimeZone, and only when the main server's zone
     * ID differs from the local default; otherwise they keep their previous values.
     */
    private String mainServerTimeZone = "";
    private String remoteCollectorTimeZone = "";
    private boolean handleTZ = false;
    /**
     * Milliseconds, because both offsets come from TimeZone.getOffset.
     */
    private int timeDiff = 0;
    private String authKey = null;
    private String sensorID;
    private String sensorName;
    private String msServerName;
    private int msServerPort;
    private String msStandbyServerName;
    private int msStandbyServerPort;
    private boolean isHttps = true;
    /**
     * Static, so every instance shares one directory; it stays null until setFileDir is called.
     */
    private static String fileDir = null;


    public ServerCommAPI() {
        loadConfProps();
    }

    /**
     * A missing or unreadable file ends in the IOException branch, which only logs, so the fields
     * stay null or zero. A missing or non-numeric NFA_WEB_PORT makes parseInt throw
     * NumberFormatException out of the constructor, while a bad standby port falls back to 0.
     */
    private void loadConfProps() {
        try (FileInputStream fileInput = new FileInputStream(filePath)) {
            if (fileInput == null) {
                LOGGER.log(Level.INFO, "Configuration file not found. Exiting the Remote Collector.");
                System.exit(0);
            }
            dsProps.load(fileInput);
            sensorID = dsProps.getProperty("SENSOR_ID");
            sensorName = dsProps.getProperty("SENSOR_NAME");
            msServerName = dsProps.getProperty("NFA_HOST_NAME");
            msServerPort = Integer.parseInt(dsProps.getProperty("NFA_WEB_PORT"));
            msStandbyServerName = dsProps.getProperty("NFA_STANDBY_HOST_NAME", "");
            try {
                msStandbyServerPort = Integer.parseInt(dsProps.getProperty("NFA_STANDBY_WEB_PORT", "0"));
            } catch (NumberFormatException e) {
                msStandbyServerPort = 0;
            }
            // parseBoolean gives false for any value other than "true" in any letter case,
            // including a missing key.
            isHttps = Boolean.parseBoolean(dsProps.getProperty("IS_HTTPS"));

        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error loading properties from file: " + e.getMessage(), e);
        }
    }

    /**
     * Defaults the protocol to "https", so IS_HTTPS is stored as "true".
     */
    public void updateConfServerFile(String primaryServerPort, String primaryServerName, String standbyServerPort, String standbyServerName) throws Exception {
        updateConfServerFile(primaryServerPort, "https", primaryServerName, standbyServerPort, standbyServerName);
    }

    /**
     * Builds a fresh table holding only server entries and passes it to
     * NFGServletComm.storeConfig; neither dsProps nor this object's fields change. A null primary
     * port or name leaves that key out. A non-empty standby name stores both standby entries and
     * turns failover on, while a null or empty name stores port "0" with an empty host and turns
     * failover off.
     */
    public void updateConfServerFile(String primaryServerPort, String protoCol, String primaryServerName, String standbyServerPort, String standbyServerName) throws Exception {
        Properties prop = new Properties();

        if (primaryServerPort != null) {
            prop.setProperty("NFA_WEB_PORT", primaryServerPort);
        }

        // Only the exact lowercase "https" maps to "true"; "HTTPS" gives "false".
        prop.setProperty("IS_HTTPS",protoCol.equals("https") ? "true" : "false");

        if (primaryServerName != null) {
            prop.setProperty("NFA_HOST_NAME", primaryServerName);
        }

        if (standbyServerName != null && !standbyServerName.equals("")) {
            prop.setProperty("NFA_STANDBY_WEB_PORT", standbyServerPort);
            prop.setProperty("NFA_STANDBY_HOST_NAME", standbyServerName);
            ServerSessionHandler.getInstance().setFailOver(true);
        } else {
            prop.setProperty("NFA_STANDBY_WEB_PORT", "0");
            prop.setProperty("NFA_STANDBY_HOST_NAME", "");
            ServerSessionHandler.getInstance().setFailOver(false);
        }
        NFGServletComm.storeConfig(prop);
    }

    /**
     * Checks the host name, then the port, then the sensor ID, and stops at the first failure. The
     * returned table always has an ErrorMessage key, and an empty value means all three checks
     * passed. Host and ID come from the typed fields, but the port is read as the raw dsProps
     * string.
     */
    public Properties checkConfEntries() {
        Properties p = new Properties();
        String nsp = (String) dsProps.get("NFA_WEB_PORT");
        String errorMessage = "";

        if (getMsServerName() == null || getMsServerName().equals("")) {
            errorMessage = "The NFA_HOST_NAME may be misconfigured.";
            p.setProperty("ErrorMessage", errorMessage);
            return p;
        }

        try {
            // Parsed only to validate it; a missing key gives null, which parseInt also rejects.
            Integer.parseInt(nsp);
        } catch (NumberFormatException nfe) {
            errorMessage = "The NFA_WEB_PORT may be misconfigured";
            p.setProperty("ErrorMessage", errorMessage);
            return p;
        }

        if (getSensorID() == null || getSensorID().equals("")) {
            errorMessage = "The DMS ID may be misconfigured.";
            p.setProperty("ErrorMessage", errorMessage);
            return p;
        }
        p.setProperty("ErrorMessage", errorMessage);
        return p;
    }

    /**
     * Compares zone IDs, not offsets, so two IDs with equal offsets still set handleTZ. Example:
     * main server at +5:30 (19800000 ms) with a local offset of 0 gives timeDiff 19800000 and the
     * strings "+5:30" and "+0:00". Offsets are taken for the current instant, so daylight-saving
     * time applies as of this call.
     */
    private void updateTimeZone(String msTimeZone) {
        handleTZ = !msTimeZone.equals(TimeZone.getDefault().getID());
        if (handleTZ) {
            long millis = System.currentTimeMillis();
            int csOffset = TimeZone.getTimeZone(msTimeZone).getOffset(millis);
            int probeOffset = TimeZone.getDefault().getOffset(millis);
            timeDiff = csOffset - probeOffset;
            mainServerTimeZone = calculateTimeZone(csOffset);
            remoteCollectorTimeZone = calculateTimeZone(probeOffset);
        }
    }

    /**
     * Splits a millisecond offset into a sign, unpadded hours and two-digit minutes. Example:
     * -12600000 ms is 210 minutes, giving "-3:30". Zero counts as positive and gives "+0:00".
     */
    private String calculateTimeZone(int offset) {
        String timeZone = "-";
        if (offset >= 0) {
            timeZone = "+";
        }
        int totalminutes = Math.abs(offset) / (60 * 1000);
        int hours = totalminutes / 60;
        int minutes = totalminutes % 60;

        timeZone = timeZone + hours + ":" + (minutes < 10 ? "0" : "") + minutes;
        return timeZone;
    }

    public String getSensorID() {
        return sensorID;
    }

    public String getSensorName() {
        return sensorName;
    }

    /**
     * This getter and the next two parse the dsProps string on every call and return 0 when the
     * key is missing or not an integer.
     */
    public int getSwitchOverInterval() {
        int switchOverInt = 0;
        try {
            switchOverInt = Integer.parseInt((String) dsProps.get("SwitchOverInterval"));
        } catch (NumberFormatException e) {
        }
        return switchOverInt;
    }

    public int getRetries() {
        int retries = 0;
        try {
            retries = Integer.parseInt((String) dsProps.get("Retries"));
        } catch (NumberFormatException e) {
        }
        return retries;
    }

    public int getReEstablishInterval() {
        int interval = 0;
        try {
            interval = Integer.parseInt((String) dsProps.get("ReEstablishInterval"));
        } catch (NumberFormatException e) {
        }
        return interval;
    }

    /**
     * Updates both dsProps and the field, so getMsServerName and checkConfEntries see the new
     * host. The port setter below does the same, storing the port in dsProps as a string.
     */
    public void setMSServerName(String serverName) {
        dsProps.put("NFA_HOST_NAME", serverName);
        this.msServerName = serverName;
    }

    public void setMsServerPort(int port) {
        dsProps.put("NFA_WEB_PORT", "" + port);
        this.msServerPort = port;
    }

    /**
     * Only dsProps changes; getSwitchOverInterval reads the value back by parsing. The same holds
     * for the two setters after this one.
     */
    public void setSwitchOverInterval(int interval) {
        dsProps.put("SwitchOverInterval", "" + interval);
    }

    public void setRetries(int retries) {
        dsProps.put("Retries", "" + retries);
    }

    public void setReEstablishInterval(int reEstablishInterval) {
        dsProps.put("ReEstablishInterval", "" + reEstablishInterval);
    }

    /**
     * Sends with no user properties and without encryption.
     */
    public synchronized boolean sendData(Object moduleData, int notificationType, int priority, String uniqueIdentifier, String requestType, String moduleType) throws IOException {
        return sendData(moduleData, notificationType, priority, uniqueIdentifier, requestType, moduleType, null);
    }

    public synchronized boolean sendData(Object moduleData, int notificationType, int priority, String uniqueIdentifier, String requestType, String moduleType, Properties userProps) throws IOException {
        return sendData(moduleData, notificationType, priority, uniqueIdentifier, requestType, moduleType, userProps, false);
    }

    /**
     * Synchronized on the instance, so containers are built and handed to the session one caller
     * at a time. The sensor ID stamped on the container is read at call time, so setSensorID
     * affects only later sends. The result is whatever the session's sendDataToServer returns.
     */
    public synchronized boolean sendData(Object moduleData, int notificationType, int priority, String uniqueIdentifier, String requestType, String moduleType, Properties userProps, boolean needEncryption) throws IOException {

        if (isShutDown()) {
            throw new IOException("Shutting down the Remote Collector, cannot send data to server.");
        }
        DataContainer dc = DataContainerUtil.getDataContainer(moduleData, uniqueIdentifier, requestType, moduleType, needEncryption);
        dc.setSensorID(sensorID);
        dc.setUserProperties(userProps);

        // The session is looked up on each send and never cached here, so a session change in
        // ServerSessionHandler applies from the next call.
        ServerSession session = ServerSessionHandler.getInstance().getSession();
        return session.sendDataToServer(dc, notificationType, priority);
    }

    public void shutDownRegion(String message) {
        shutDownRegion(message, 0);
    }

    /**
     * Only the first call exits the JVM, using exitID as the status. A later call does nothing,
     * and so does any call after setShutDown(true). The message is not used.
     */
    public void shutDownRegion(String message, int exitID) {
        if (!shutDown) {
            shutDown = true;
            System.exit(exitID);
        }
    }

    public boolean isFreshStart() {
        return !(warmStart);
    }


    /**
     * Logs the directory on every call, including the internal calls made while building paths.
     */
    public String getFileDir() {
        LOGGER.log(Level.INFO, "File Directory: {0}", fileDir);
        return fileDir;
    }

    /**
     * Changes the directory for all instances. The raw string is stored, and then a FileHandler on
     * the path that getFilePath resolves from it is asked to mkdirs; the path builders below
     * resolve the stored string again each time.
     */
    public void setFileDir(String fileDir) {
        ServerCommAPI.fileDir = fileDir;
        LOGGER.log(Level.INFO, "File Directory set to: {0}", fileDir);
        String tempDir = FileHandler.getFilePath(ServerCommAPI.fileDir);
        FileHandler handler = new FileHandler(tempDir);
        handler.mkdirs();
    }

    /**
     * Discards the boolean result and sends with no extra properties, without deleting the
     * sources.
     */
    public void copyAndSendHPFile(List srcFileName, String destFileName, int notificationType, int priority) throws Exception {
        copyAndSendHPFile(srcFileName, destFileName, null, notificationType, priority);
    }

    public boolean copyAndSendHPFile(List srcFileName, String destFileName, Properties fileProps, int notificationType, int priority) throws Exception {
        return copyAndSendHPFile(srcFileName, destFileName, fileProps, notificationType, priority, false);
    }

    /**
     * The steps run in a fixed order: create the destination folder, add FileName,
     * notificationType and collectorID to the properties, copy each source into the folder, zip
     * the folder with the properties, then send the zip path. A name containing ".." is rejected
     * before anything on disk is touched. The method returns true or throws; it never returns
     * false.
     */
    public boolean copyAndSendHPFile(List<String> srcFileName, String destFileName, Properties fileProps, int notificationType, int priority, boolean deleteSrc) throws Exception {
        LOGGER.log(Level.INFO, "Copying and sending file: {0}", srcFileName);
        if (destFileName.contains("..")) {
            throw new Exception("Invalid destination file name: " + destFileName + ". It should not contain '..' to prevent directory traversal attacks.");
        }
        if (isShutDown()) {
            throw new Exception("Shutting down the Remote Collector, cannot send data to server.");
        }
        try {
            LOGGER.log(Level.INFO, "Copying and sending file: {0} Debug 1", srcFileName);
            String destFilePath = buildDestinationPath(destFileName);
            LOGGER.log(Level.INFO, "Copying and sending file: destFilePath {0} Debug 2", destFilePath);
            // A caller-supplied table is changed in place and returned, so the caller also sees
            // the three added keys.
            fileProps = updateFileProperties(fileProps, destFileName, notificationType);
            LOGGER.log(Level.INFO, "Copying and sending file: fileProps {0} Debug 3", fileProps);
            copyFile(srcFileName, destFilePath);
            LOGGER.log(Level.INFO, "Copying and sending file: srcFileName {0} Debug 4", srcFileName);
            String zipFileName = createZipWithFileAndProperties(destFilePath, destFileName, fileProps);
            // The zip helper returns only a bare file name. Here it is joined to fileDir and
            // resolved to an absolute path before sending.
            zipFileName = getFileDir() + File.separator + zipFileName;
            zipFileName = new FileHandler(FileHandler.getFilePath(zipFileName)).getAbsolutePath();
            LOGGER.log(Level.INFO, "File copied successfully: {0}", destFileName);
            // The session call returns nothing, so the source deletion and success log below run
            // whenever it returns without throwing.
            sendFileToServer(zipFileName, priority);

            // Sources are deleted only when deleteSrc is set and only after the send. A file that
            // still exists after delete is marked for removal at JVM exit.
            if (deleteSrc) {
                for (String srcFileN : srcFileName) {
                    File srcFile = new File(srcFileN);
                    srcFile.delete();
                    if (srcFile.exists()) {
                        srcFile.deleteOnExit();
                    }
                }
            }
            LOGGER.log(Level.INFO, "File copied and sent successfully: {0}", srcFileName);
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, MessageFormat.format("Error copying and sending file: {0}", e.getMessage()), e);
            throw e;

        }

    }

    /**
     * Treats destFileName as a folder under fileDir: mkdirs is called on the resolved path itself,
     * and copyFile later places files inside it. Example: fileDir "data" with destFileName
     * "batch1" resolves "data" + separator + "batch1".
     */
    private String buildDestinationPath(String destFileName) {
        String filePath = FileHandler.getFilePath(getFileDir() + File.separator + destFileName);
        FileHandler handler = new FileHandler(filePath);
        handler.mkdirs();
        return filePath;
    }

    /**
     * A null table is replaced by a new one. sensorID must be set first, because Properties
     * rejects null values with NullPointerException.
     */
    private Properties updateFileProperties(Properties fileProps, String destFileName, int notificationType) {
        if (fileProps == null) {
            fileProps = new Properties();
        }
        fileProps.setProperty("FileName", destFileName);
        fileProps.setProperty("notificationType", String.valueOf(notificationType));
        fileProps.setProperty("collectorID", sensorID);
        LOGGER.log(Level.INFO, "File properties updated: {0}", fileProps);
        return fileProps;
    }

    @SuppressWarnings("unused")
    private void moveFile(List<String> srcFileName, String destFilePath) throws IOException {
        for (String srcFile : srcFileName) {
            Path srcPath = Paths.get(srcFile);
            Path destPath = Paths.get(destFilePath);
            Files.move(srcPath, destPath, StandardCopyOption.REPLACE_EXISTING);
        }

    }

    /**
     * Copies each source into the folder destFilePath under its own file name, replacing an
     * existing file and keeping attributes such as the last-modified time. Example: "/logs/a.log"
     * with "out" copies to "out/a.log". Sources from different folders that share a file name
     * overwrite each other, and the first failed copy stops the loop while keeping earlier copies.
     */
    public void copyFile(List<String> srcFileNames, String destFilePath) throws IOException {
        for (String srcFile : srcFileNames) {
            Path srcPath = Paths.get(srcFile);
            Path destPath = Paths.get(destFilePath, srcPath.getFileName().toString());
            try {
                Files.copy(srcPath, destPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            } catch (IOException e) {
                throw e;
            }
        }

    }

    /**
     * The name joins the sensor ID, "_ZIP_" and the current epoch milliseconds; sensor "S1" at
     * 1000 ms gives "S1_ZIP_1000.zip", so two calls in the same millisecond produce the same name.
     * The copy folder is passed to ZipHandler as the source and the resolved fileDir as the
     * target, along with fileProps.
     */
    private String createZipWithFileAndProperties(String destFilePath, String destFileName, Properties fileProps) throws IOException {
        String zipFileName = this.sensorID + "_ZIP_" + System.currentTimeMillis() + ".zip";
        FileHandler handler = new FileHandler(FileHandler.getFilePath(getFileDir()));
        FileHandler sourceFileHandler = new FileHandler(destFilePath);
        ZipHandler.getInstance().zipFiles(sourceFileHandler.getFile(), zipFileName, handler.getFile(), fileProps, 0);
        return zipFileName;
    }

    @SuppressWarnings("unused")
    private void addFileToZip(ZipOutputStream zos, String destFileName, String filePath) throws IOException {
        LOGGER.log(Level.INFO, MessageFormat.format("Adding file to zip: {0} -> ", filePath));
        File srcFolder = new File(filePath);
        LOGGER.log(Level.INFO, MessageFormat.format("Adding file from folder: {0} -> {1}", srcFolder.getAbsolutePath(), srcFolder.getName()));
        if (!srcFolder.isDirectory()) {
            throw new IllegalArgumentException("Source must be a directory.");
        }

        for (File file : Objects.requireNonNull(srcFolder.listFiles())) {
            if (file.isFile()) {
                String fileName = file.getName();

                String zipEntryPath = destFileName + "/" + fileName;

                LOGGER.log(Level.INFO, MessageFormat.format("Adding file to zip: {0} -> {1}", fileName, file.getAbsolutePath()));

                try (FileInputStream fis = new FileInputStream(file)) {
                    ZipEntry fileEntry = new ZipEntry(zipEntryPath);
                    zos.putNextEntry(fileEntry);

                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }
                    zos.closeEntry();
                }
            }
        }

    }

    @SuppressWarnings("unused")
    private void addPropertiesToZip(ZipOutputStream zos, Properties fileProps) throws IOException {
        ZipEntry propsEntry = new ZipEntry("fileProps.properties");
        LOGGER.log(Level.INFO, MessageFormat.format("Adding properties to zip: {0}", fileProps));
        zos.putNextEntry(propsEntry);
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            fileProps.store(baos, null);
            zos.write(baos.toByteArray());
        }
        zos.closeEntry();
    }

    /**
     * Like sendData, looks up the current session on each call.
     */
    private void sendFileToServer(String zipFileName, int priority) {

        ServerSession session = ServerSessionHandler.getInstance().getSession();
        session.sendFileToServer(zipFileName, priority);

    }

    public boolean isWarmStart() {
        return warmStart;
    }

    public void setWarmStart(boolean warmStart) {
        this.warmStart = warmStart;
    }

    public boolean isShutDown() {
        return shutDown;
    }

    /**
     * Setting true blocks both send paths without exiting and makes a later shutDownRegion do
     * nothing. Setting it back to false allows both again.
     */
    public void setShutDown(boolean shutDown) {
        this.shutDown = shutDown;
    }

    public void setMainServerTimeZone(String mainServerTimeZone) {
        this.mainServerTimeZone = mainServerTimeZone;
    }

    public void setRemoteCollectorTimeZone(String remoteCollectorTimeZone) {
        this.remoteCollectorTimeZone = remoteCollectorTimeZone;
    }

    public boolean isHandleTZ() {
        return handleTZ;
    }

    public void setHandleTZ(boolean handleTZ) {
        this.handleTZ = handleTZ;
    }

    public void setTimeDiff(int timeDiff) {
        this.timeDiff = timeDiff;
    }

    /**
     * Normalizes the NOC entries in dsProps in place and returns true whenever it returns. A
     * non-numeric NFA_WEB_PORT ends the JVM with status 10 through shutDownRegion. The
     * StandByNOCServerName, StandByNOCServerPort, SwitchOverInterval, Retries and
     * ReEstablishInterval keys must be present, because get returns null for a missing key and the
     * equals calls would then throw NullPointerException.
     */
    public boolean checkNOCProperties() {
        String error = null;
        String nsp = (String) dsProps.get("NFA_WEB_PORT");
        try {
            Integer.parseInt(nsp);
        } catch (NumberFormatException nfe) {
            error = "NFA_WEB_PORT-" + nsp;
            LOGGER.log(Level.SEVERE, MessageFormat.format("NFA_WEB_PORT is misconfigured.{0}", error));
            shutDownRegion(error, 10);
        }
        // A port of zero or less is stored as "0"; for example, "-5" becomes "0".
        if (dsProps.get("NFA_WEB_PORT").equals("") || Integer.parseInt((String) dsProps.get("NFA_WEB_PORT")) <= 0) {
            dsProps.put("NFA_WEB_PORT", "0");
        }
        // With no standby name, the standby port, switch-over interval and retries are set to
        // zero. The checks below replace only empty or negative values, so these zeros stay.
        if (dsProps.get("StandByNOCServerName").equals("")) {
            dsProps.put("StandByNOCServerPort", "0");
            dsProps.put("SwitchOverInterval", "0");
            dsProps.put("Retries", "0");
            LOGGER.log(Level.SEVERE, " StandByNOCServer Name is not specified in the NOCServerDetails.xml file.");
        }
        try {
            // A non-numeric standby port is also reset to "0", unlike the three values below,
            // which are only logged.
            if (dsProps.get("StandByNOCServerPort").equals("") || Integer.parseInt((String) dsProps.get("StandByNOCServerPort")) <= 0) {
                dsProps.put("StandByNOCServerPort", "0");
            }
        } catch (NumberFormatException nfe) {
            LOGGER.log(Level.SEVERE, "The StandByNOCServerPort is not given or is invalid. Please mention a proper port number.");
            dsProps.put("StandByNOCServerPort", "0");
        }
        try {
            // Empty or negative values get the defaults 60, 1 and 60 for SwitchOverInterval,
            // Retries and ReEstablishInterval. A non-numeric value is left as it is, so its getter
            // later returns 0.
            if (dsProps.get("SwitchOverInterval").equals("") || Integer.parseInt((String) dsProps.get("SwitchOverInterval")) < 0) {
                dsProps.put("SwitchOverInterval", "60");
            }
        } catch (NumberFormatException nfe) {
            LOGGER.log(Level.SEVERE, "The given SwitchOverInterval is invalid. Please mention a proper value.");
        }
        try {
            if (dsProps.get("Retries").equals("") || Integer.parseInt((String) dsProps.get("Retries")) < 0) {
                dsProps.put("Retries", "1");
            }
        } catch (NumberFormatException nfe) {
            LOGGER.log(Level.SEVERE, "The given Retries value is invalid. Please mention a proper value.");
        }
        try {
            if (dsProps.get("ReEstablishInterval").equals("") || Integer.parseInt((String) dsProps.get("ReEstablishInterval")) < 0) {
                dsProps.put("ReEstablishInterval", "60");
            }
        } catch (NumberFormatException nfe) {
            LOGGER.log(Level.SEVERE, "The given ReEstablishInterval value is invalid. Please mention a proper value.");
        }
        return true;
    }

    /**
     * True whenever ServerSessionHandler currently holds a session; the server itself is not
     * contacted.
     */
    public boolean isValidAgent() {
        ServerSession session = ServerSessionHandler.getInstance().getSession();
        return session != null;
    }

    public String getMainServerTimeZone() {
        return mainServerTimeZone;
    }

    public String getRemoteCollectorTimeZone() {
        return remoteCollectorTimeZone;
    }

    public int getTimeDiff() {
        return timeDiff;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public void setSensorID(String sensorID) {
        this.sensorID = sensorID;
    }

    public void setSensorName(String sensorName) {
        this.sensorName = sensorName;
    }

    public String getMsServerName() {
        return msServerName;
    }

    public void setMsServerName(String msServerName) {
        dsProps.setProperty("NFA_HOST_NAME", msServerName);
        this.msServerName = msServerName;
    }

    public int getMsServerPort() {
        return msServerPort;
    }

    public String getMsStandbyServerName() {
        return msStandbyServerName;
    }

    /**
     * The standby setters write the same NFA_STANDBY keys that loadConfProps reads, as well as the
     * fields. A null name would make setProperty throw.
     */
    public void setMsStandbyServerName(String msStandbyServerName) {
        dsProps.setProperty("NFA_STANDBY_HOST_NAME", msStandbyServerName);
        this.msStandbyServerName = msStandbyServerName;
    }

    public int getMsStandbyServerPort() {
        return msStandbyServerPort;
    }

    public void setMsStandbyServerPort(int msStandbyServerPort) {
        dsProps.setProperty("NFA_STANDBY_WEB_PORT", "" + msStandbyServerPort);
        this.msStandbyServerPort = msStandbyServerPort;
    }

    public boolean isHttps() {
        return isHttps;
    }

    /**
     * Changes only the field; the IS_HTTPS entry in dsProps stays as it was loaded.
     */
    public void setHttps(boolean https) {
        isHttps = https;
    }

    /**
     * Returns a new table on each call, so a caller can add keys without affecting later calls. It
     * holds only the directory for received files.
     */
    public Properties getServerProps() {
        Properties serverProps = new Properties();
        serverProps.setProperty("dirPathToStoreFiles", RCFileConstants.STATE_RECEIVED_DIR);
        return serverProps;
    }
}
