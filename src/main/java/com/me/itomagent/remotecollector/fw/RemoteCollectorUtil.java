/*
 * Holds the collector's process-wide state in static fields that init fills. It loads
 * Conf.properties, sets the SSL trust store and key store system properties, and works out the
 * FIPS state, possibly running a conversion. It then turns the sensor ID, unique ID and sensor
 * type into a cold-start flag, the agent UID and the sensor-role flags. Until init runs, getRCProp
 * and getAgentUID return null and the flags stay false. Setters later replace the target URL, the
 * agent UID or single properties.
 */
package com.me.itomagent.remotecollector.fw;

import com.adventnet.nfg.utils.NFGSecurity;
import com.me.itomagent.remotecollector.fips.FipsConvertor;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

public class RemoteCollectorUtil {

    private static boolean isColdStart = false;
    private static String targetURL = null;
    private static final Logger LOG = Logger.getLogger("rcout");
    public static Properties agentProp;
    /**
     * Set by loadFipsParamValue from the FIPS_MODE key.
     */
    public static int fipsModeState = 2; // 0 indicates enabled, 1 indicates to be restarted, 2 indicates disabled
    private static String agentUID = null;
    public static boolean isDPI = false;
    public static boolean isNFG = false;
    public static boolean isSPD = false;
    public static boolean isPoller = false;
    public static boolean isMainServerTrusted = false;
    public static String sensorType;

    public static void init(){
        // The order matters: loadRCProps reads agentProp, which readConf must assign first.
        agentProp = readConf();
        loadRCProps();
    }

    public static Properties getRCProp() {
        return agentProp;
    }

    private static Properties readConf() {
        try {
            Properties p = FileUtils.loadProperties(RCFileConstants.CONF_PROPERTIES);
            // These are relative paths, so they resolve against the working directory, not
            // rootDir. Both stores name the same file.
            System.setProperty("javax.net.ssl.trustStore", "conf/itom.truststore");
            System.setProperty("javax.net.ssl.keyStore", "conf/itom.truststore");
            loadFipsParamValue(p);
            boolean needRestart = checkAndEnableFIPSMode();
            if (needRestart) {
                // The restart need is recorded only in the loaded properties.
                p.setProperty("NeedFIPSRestart", "true");
            }
            return p;
        } catch (IOException e) {
            LOG.severe("Error reading configuration file: " + e.getMessage());
            // A failed read ends the JVM; the return below exists only to satisfy the compiler.
            System.exit(1);
            return null;
        }
    }

    private static void loadFipsParamValue(Properties p) {
        // A missing key gives 2. The value "true", in any letter case, gives 0. Any other value,
        // including "false", gives 1.
        fipsModeState = !p.containsKey("FIPS_MODE") ? 2 : Boolean.parseBoolean(p.getProperty("FIPS_MODE")) ? 0 : 1;
        LOG.info("FIPS mode state = " + (fipsModeState == 0 ? "Enabled" : (fipsModeState == 1 ? "Need Restart" : "Disabled")));
    }

    private static boolean checkAndEnableFIPSMode() {
        // Only state 1 runs the conversion; its result decides the restart flag.
        if (fipsModeState != 1) {
            return false; //No need to restart process
        }
        return new FipsConvertor().startFipsConversion(); // Restart must happen once converted
    }

    private static void loadRCProps() {
        if(!agentProp.containsKey("SENSOR_ID")){
            // isColdStart is only ever set to true, and only here.
            isColdStart = true;
        }
        if (!isColdStart && agentProp.containsKey("UNIQUE_ID")) {
            // Example: a UNIQUE_ID of "abc" is rewritten in agentProp as "abc_" plus the
            // configured salt, so the split below always finds a second part.
            if (!agentProp.getProperty("UNIQUE_ID").contains("_")) //The suffix salt is not present
            {
                String encryptedUID = agentProp.getProperty("UNIQUE_ID");
                CustomConfigurationHandler customConf = CustomConfigurationHandler.getInstance();
                String salt = customConf.getCustomConfig("UNIQUE_ID_ENCRYPTION_SALT"); //Fall back to the configured salt when the suffix is missing
                agentProp.setProperty("UNIQUE_ID", (encryptedUID) + "_" + salt);
            }
            String[] keys = agentProp.getProperty("UNIQUE_ID").split("_");
            // keys[0] is the encrypted UID and keys[1] is the salt, passed to decryptWithKey as
            // the key.
            agentUID = NFGSecurity.getInstance().decryptWithKey(keys[1], keys[0]);
        }
        if (!isColdStart && agentProp.containsKey("UNIQUE_ID_NE")) {
            // When both keys exist, UNIQUE_ID_NE replaces the decrypted value.
            agentUID = agentProp.getProperty("UNIQUE_ID_NE");
        }
        // The roles come from single-character contains checks, so one value can set several
        // flags. Example: "0,3" sets isNFG and isPoller. "12" sets isDPI and isSPD. "-2" sets none
        // of the flags.
        if(agentProp.containsKey("SENSOR_TYPE")) {
            sensorType = agentProp.getProperty("SENSOR_TYPE");
            if(sensorType.contains("1")) {
                isDPI = true;
            }
            if(sensorType.contains("0")) {
                isNFG = true;
            }
            if(!sensorType.equals("-2") && sensorType.contains("2")) {
                isSPD = true;
            }
            if(sensorType.contains("3")) {
                isPoller = true;
            }
        }
    }

    public static boolean isColdStart() {
        return isColdStart;
    }

    public static void setTargetURL(String url) {
            targetURL = url;
    }

    public static String getTargetURL() {
        return targetURL;
    }

    public static String getAgentUID() {
        return agentUID;
    }

    public static void setAgentUID(String uid){
        agentUID = uid;
    }

    public static void updateRCprop(String key, String value) {
        // Before init runs, updates are silently dropped.
        if(agentProp != null){
            agentProp.setProperty(key, value);
        }
    }
}
