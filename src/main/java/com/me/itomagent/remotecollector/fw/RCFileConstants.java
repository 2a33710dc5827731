/*
 * Resolves the installation root directory once, when the class loads, and derives the
 * configuration, state, log, library, upgrade and archiver tool paths from it as static constants.
 * The static block picks the server.home property, or user.dir if that is unset. It normalises
 * separators to '/', steps up one level when the directory ends in "bin", and then canonicalises
 * the result. Static initialisers run in textual order, so the constants below see the finished
 * rootDir only because the static block comes before them.
 */
package com.me.itomagent.remotecollector.fw;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Framework Class which deals with file system or location based parameters
 */
public class RCFileConstants {

    /**
     * The path constants copy this value during class initialisation, so reassigning rootDir later
     * does not change any of them.
     */
    public static String rootDir = null;

    static {
        rootDir = (System.getProperty("server.home") != null) ? System.getProperty("server.home") : System.getProperty("user.dir");
        Logger.getLogger(RCFileConstants.class.getName()).log(Level.INFO, "Server home :: " + System.getProperty("server.home"));
        Logger.getLogger(RCFileConstants.class.getName()).log(Level.INFO, "User dir :: " + System.getProperty("user.dir"));
        // Backslashes become '/' so that the "bin" test and the appended "/../" behave the same on
        // Windows; for example, C:\rc\bin becomes C:/rc/bin.
        rootDir = rootDir.replace(File.separatorChar, '/');

        // The test looks only at the last three characters, not at a whole path segment. The
        // length check needs at least one character before "bin". Example: /opt/rc/bin becomes
        // /opt/rc/bin/../, which canonicalises to /opt/rc.
        if (rootDir.length() > 3 && rootDir.substring(rootDir.length() - 3, rootDir.length()).equals("bin")) {
            rootDir = rootDir + "/../";
        } else {
            rootDir = rootDir + "/";
        }
        try {
            // Canonicalisation resolves the ".." and drops the trailing separator, and it returns
            // platform separators. If it fails, rootDir keeps the form that still ends in "/" or
            // "/../".
            rootDir = new File(rootDir).getCanonicalPath();
        } catch (IOException e) {
            Logger.getLogger(RCFileConstants.class.getName()).log(Level.SEVERE, "Error getting canonical path for root directory: " + e.getMessage(), e);
        }

        Logger.getLogger(RCFileConstants.class.getName()).log(Level.INFO, "RootDir set  as : " + rootDir);

    }

    /**
     * rootDir has no trailing separator once canonicalised, so joining with File.separator gives,
     * for example, /opt/rc/conf.
     */
    public static final String CONF_DIR = rootDir + File.separator + "conf";
    public static final String MODULES_CONF = CONF_DIR + File.separator + "modules.conf";
    public static final String LOG_CONF_XML = CONF_DIR + File.separator + "log_config.conf";
    public static final String CLASSES_CONF_FILE = CONF_DIR + File.separator + "class-mapping.conf";
    public static final String CONF_PROPERTIES = CONF_DIR + File.separator + "sensor" + File.separator + "Conf.properties";
    public static final String USER_CONF_PROPERTIES = CONF_DIR + File.separator + "sensor" + File.separator + "User-Conf.properties";
    public static final String EHCACHE_XML = CONF_DIR + File.separator + "ehcache.xml";

    public static final String CLASSPATH = CONF_DIR + File.separator + "classpath.conf";
    public static final String BIN_DIR = rootDir + File.separator + "bin";
    public static final String LOGS_DIR = rootDir + File.separator + "logs";
    /**
     * This resolves to the same file as LOG_CONF_XML.
     */
    public static final String LOGS_CONF_FILE = CONF_DIR + File.separator + "log_config.conf";

    public static final String STATE_DIR = rootDir + File.separator + "state";
    public static final String LIB_DIR = rootDir + File.separator + "lib";
    public static final String STATE_ARCHIVE_DIR = STATE_DIR + File.separator + "archive";
    public static final String STATE_RECEIVED_DIR = STATE_DIR + File.separator + "receivedFiles";
    public static final String STATE_UNPROCESSED_DIR = STATE_DIR + File.separator + "unprocessedFiles";
    public static final String STATE_UNZIP_DIR = STATE_DIR + File.separator + "unzip";

    public static final String UPGRADE_DIR = rootDir + File.separator + "Upgrade";
    public static final String UPGRADE_ZIP = UPGRADE_DIR + File.separator + "upgrade.zip";

    /**
     * This directory sits beside the root rather than inside it, for example /opt/rc/../Upgrade,
     * and unlike UPGRADE_DIR it is not canonicalised.
     */
    public static final String DEPLOY_DIR = rootDir + File.separator + ".." + File.separator + "Upgrade";
    public static final String DEPLOYER_ZIP = DEPLOY_DIR + File.separator + "setup.ppm";
    public static final String DEPLOY_INSTALLER_PROPERTIES = DEPLOY_DIR + File.separator + "installer.properties";
    public static final String DEPLOY_CONF_PROPERTIES = DEPLOY_DIR + File.separator + "Conf.properties";
    public static final String INSTALLER_BAT = DEPLOY_DIR + File.separator + "installer.bat";
    public static final String INSTALLER_SH = DEPLOY_DIR + File.separator + "installer.sh";
    /**
     * Both archiver paths point only at x86-64 builds under tools/archiver.
     */
    public static final String WIN_7ZA_EXE = rootDir + File.separator + "tools" + File.separator + "archiver" + File.separator + "windows" + File.separator + "x86-64" + File.separator + "7za.exe";
    public static final String LIN_7ZZS = rootDir + File.separator + "tools" + File.separator + "archiver" + File.separator + "linux" + File.separator + "x86-64" + File.separator + "7zzs";

    public static final String CUSTOM_CONFIG_FILE = CONF_DIR + File.separator + "custom_config.properties";
    public static final String UPGRADE_FAILURE_PROPERTIES = rootDir + File.separator + "UpgradeFailure.properties";

    public static final int REQUIRED_DISK_SPACE = 1;
    
    public static final String WMI_DLL = LIB_DIR + File.separator + "wmidata.dll";
    public static final String AVAIL_DLL = LIB_DIR + File.separator + "AvailMonAsync.dll";
    public static final String AVAIL_DLL_CHECKSUM = "0d8af24c18a8cf4b53ef477bd511949ab84aff4227f2d1a7e39f9c78ca06618a";
    public static final String WMI_DLL_CHECKSUM = "18abdcca3e69fb4a996c6a618ce019155acb0a50f2d15c24170e86e3eac4f7ec";
}
