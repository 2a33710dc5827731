/*
 * Starts the network-probe features enabled in RemoteCollectorUtil: DPI, NetFlow generation and
 * speed test, in that order. Before starting them it makes sure the collector properties hold
 * SENSOR_NIC and ETHERNET_FULL, filling them from the conf files EthernetSelected.txt and
 * EthernetAvailable.txt when either is absent. The chosen NIC goes both into the shared collector
 * properties and, through NFGServletComm.storeConfig, into stored configuration. The public static
 * isStarted flag is shared by all instances.
 */
package com.me.itomagent.remotecollector.startup.services;

import com.adventnet.dpi.jni.DPIJNI;
import com.adventnet.dpi.utils.DPIDataSender;
import com.adventnet.nfg.jni.NetFlowGenJNI;
import com.adventnet.nfg.request.NFGServletComm;
import com.adventnet.nfg.utils.NFGLogger;
import com.adventnet.speedtest.SpeedTestThread;
import com.me.itomagent.remotecollector.fw.RemoteCollectorUtil;
import com.me.itomagent.remotecollector.startup.fw.ServiceInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NPSService implements ServiceInterface {

    public static final Logger LOG = Logger.getLogger(NFGLogger.class.getName());
    // true once startServer has completed
    public static boolean isStarted = false;

    @Override
    public void startServer(String[] args) throws Exception {

        // With none of the three features enabled, the NIC lookup is skipped entirely.
        if (!RemoteCollectorUtil.isDPI && !RemoteCollectorUtil.isNFG && !RemoteCollectorUtil.isSPD) {
            LOG.info("No NPS Services enabled, skipping NPSService startup...");
            isStarted = true;
            return;
        }

        // Load from file
        if (!RemoteCollectorUtil.getRCProp().containsKey("SENSOR_NIC")
                || !RemoteCollectorUtil.getRCProp().containsKey("ETHERNET_FULL")) {
            // Either key missing triggers a reload, which then overwrites both.
            loadFromFile();
        }

        LOG.info("OS Name===" + System.getProperty("os.name"));
        if (RemoteCollectorUtil.isDPI) {

            Logger.getLogger("startup").log(Level.INFO, "DPI is enabled, starting DPI JNI...");
            startDPI();
        }
        if (RemoteCollectorUtil.isNFG) {
            Logger.getLogger("startup").log(Level.INFO, "NFG is enabled, starting NetFlowGen...");
            startNFG();
        }
        if (RemoteCollectorUtil.isSPD) {
            Logger.getLogger("startup").log(Level.INFO, "SpeedTest is enabled, starting SpeedTest Thread...");
            startSpeedTest();
        }
        Logger.getLogger("startup").log(Level.INFO, "NPSService started successfully...");
        isStarted = true;
    }

    /**
     * On Windows the first line of EthernetSelected.txt is a NIC name, and the full entry is found
     * by substring search. Other systems, and Windows when the file had to be created, treat that
     * first line as a 1-based line index into EthernetAvailable.txt. Exceptions, including a
     * missing EthernetAvailable.txt, are logged and swallowed, and the collector properties stay
     * as they were.
     */
    private static void loadFromFile() {
        try {
            LOG.info("Starting to load EthernetSelected.txt file...");
            String nicFull = "";

            String fname = System.getProperty("server.home") + File.separator + "conf" + File.separator + "EthernetSelected.txt";
            LOG.info("File path for EthernetSelected.txt: " + fname);
            File file = new File(fname);
            int num = 0;                     // Selected index
            int defaultEthIndex = 1;         // Fallback index
            boolean fileCreated = false;     // Flag to indicate file creation

            // If file doesn't exist and services are enabled, create it and skip reading it
            if (!file.exists() && (RemoteCollectorUtil.isDPI || RemoteCollectorUtil.isNFG || RemoteCollectorUtil.isSPD)) {
                // The new file is empty, so the read below yields no line and the fallback index
                // of 1 applies.
                file.createNewFile();
                LOG.info("EthernetSelected.txt file does not exist at " + fname);
                fileCreated = true;
            }

            // Read the first line from the file
            BufferedReader br = new BufferedReader(new FileReader(file));
            String st;
            boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
            Properties p = new Properties();

            // fileCreated sends a fresh Windows install down the index path, since an empty file
            // holds no NIC name to look up.
            if (isWindows && !fileCreated) {
                // Windows specific logic
                if ((st = br.readLine()) != null) {
                    p.setProperty("SENSOR_NIC", st);
                    nicFull = getFullNIC(st);
                    p.setProperty("ETHERNET_FULL", nicFull);
                }
                br.close();
            } else {

                if ((st = br.readLine()) != null) {

                    // Quotes are stripped so a value written with surrounding quotes, such as "2",
                    // still parses as 2.
                    st = st.replaceAll("\"", "");
                    try {
                        num = Integer.valueOf(st);
                    } catch (NumberFormatException e) {
                        num = defaultEthIndex;
                        LOG.info("Invalid number format in EthernetSelected.txt, using default index: " + num);
                    }
                } else {
                    num = defaultEthIndex;
                    LOG.info("EthernetSelected.txt is empty, using default index: " + num);
                }
                br.close();

                String ethFileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + "EthernetAvailable.txt";
                File ethFile = new File(ethFileName);
                int count = 0;
                BufferedReader brEth = new BufferedReader(new FileReader(ethFile));

                String line;
                // Every line is read and logged even after a match, and count is 1-based. Example:
                // selected index 2 with lines "eth0,A" then "eth1,B" picks "eth1,B". SENSOR_NIC
                // becomes eth1 on other systems and B on Windows.
                while ((line = brEth.readLine()) != null) {
                    ++count;
                    LOG.info("Available NIC [" + count + "]: " + line);
                    if (count == num) {
                        String[] nic = line.split(",");
                        // Windows takes the second comma field and other systems the first; a
                        // Windows line without a comma throws and ends the load.
                        st = isWindows ? nic[1] : nic[0];
                        nicFull = line;
                        LOG.info("Selected NIC: " + st);
                    }
                }
                brEth.close();

                LOG.info("Final selected NIC for Linux: " + st);
                // If no line number matches, st still holds the text read from
                // EthernetSelected.txt, and nicFull stays empty.
                p.setProperty("SENSOR_NIC", st);
                // Only the index path stores ETHERNET_SELECTED; the Windows name path does not.
                p.setProperty("ETHERNET_SELECTED", "" + num);
                p.setProperty("ETHERNET_FULL", nicFull);
            }

            LOG.info("Final NIC properties: SENSOR_NIC=" + st + ", ETHERNET_FULL=" + nicFull);
            // Updating the shared properties makes later containsKey checks in startServer skip
            // reloading.
            RemoteCollectorUtil.getRCProp().setProperty("SENSOR_NIC", st);
            RemoteCollectorUtil.getRCProp().setProperty("ETHERNET_FULL", nicFull);

            NFGServletComm.storeConfig(p);

        } catch (Exception ex) {
            LOG.severe("Exception while loading EthernetSelected.txt: " + ex.getMessage());
            ex.printStackTrace();
        }

    }

    private static void startNFG() {
        NetFlowGenJNI.start();
    }

    private static void startDPI() {
        // The data sender is initialised before the native DPI side is started.
        DPIDataSender.init();
        DPIJNI.start();
    }

    private static void startSpeedTest() {
        Logger.getLogger("startup").log(Level.INFO, "Starting SpeedTest Thread...");
        // SpeedTestThread.start runs on its own thread, so startServer does not wait for it.
        new Thread(() -> {
            SpeedTestThread.start();
        }).start();
        Logger.getLogger("startup").log(Level.INFO, "SpeedTest Thread started...");
    }

    @Override
    public void shutDown() {
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Returns the first line of EthernetAvailable.txt that contains nic anywhere, or "" when none
     * does. For example, with eth10 listed before eth1, the nic eth1 returns the eth10 line. A
     * missing file throws IOException to the caller.
     */
    public static String getFullNIC(String nic) throws IOException {
        String ethFileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + "EthernetAvailable.txt";
        List<String> lines = Files.readAllLines(Paths.get(ethFileName));
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.contains(nic)) {
                return line;
            }
        }
        return "";
    }

}
