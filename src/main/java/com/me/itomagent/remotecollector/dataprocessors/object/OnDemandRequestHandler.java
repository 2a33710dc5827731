package com.me.itomagent.remotecollector.dataprocessors.object;

import com.me.itomagent.remotecollector.datatransfer.fw.DataPriorityID;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleRegistrationID;
import com.me.itomagent.remotecollector.datatransfer.handler.ModuleRegistryHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.fw.ObjectHolder;
import com.me.itomagent.remotecollector.fw.RCFileConstants;

import java.io.IOException;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OnDemandRequestHandler implements ModuleDataProcessorIfc {

    private static final Logger LOGGER = Logger.getLogger("rcout");
    private static final String ETHERNET_FILE = RCFileConstants.CONF_DIR + "/EthernetAvailable.txt";
    private static OnDemandRequestHandler instance = null;

    private OnDemandRequestHandler() {
        try {
            ModuleRegistryHandler.registerForProcessing(ModuleRegistrationID.ON_DEMAND_REQUEST, this);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while registering OnDemandRequestHandler", e);
        }
    }

    public static synchronized OnDemandRequestHandler getInstance() {
        if (instance == null) {
            instance = new OnDemandRequestHandler();
        }
        return instance;
    }

    // Writes one "name,displayName" line per network interface of this machine.
    public static synchronized void getEthernetCards() {
        List<String> lines = new ArrayList<>();
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                lines.add(nic.getName() + "," + nic.getDisplayName());
            }
            Files.write(Paths.get(ETHERNET_FILE), lines, StandardCharsets.UTF_8);
            LOGGER.log(Level.INFO, "OnDemandRequestHandler :: network interfaces written to {0} : {1}", new Object[]{ETHERNET_FILE, lines});
        } catch (IOException e) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "OnDemandRequestHandler :: error while writing " + ETHERNET_FILE, e);
        }
    }

    public static synchronized List<String> getEthernetList() {
        Path path = Paths.get(ETHERNET_FILE);
        if (!Files.exists(path)) {
            return new ArrayList<>();
        }
        try {
            return new ArrayList<>(Files.readAllLines(path, StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "OnDemandRequestHandler :: error while reading " + ETHERNET_FILE, e);
            return new ArrayList<>();
        }
    }

    @Override
    public Properties processData(DataContainer dataContainer) throws Exception {
        handleRequest(dataContainer);
        return null;
    }

    @Override
    public DataContainer processOnDemandData(DataContainer dataContainer) throws Exception {
        handleRequest(dataContainer);
        return null;
    }

    private void handleRequest(DataContainer dc) {
        if (!"ETHERNETLIST".equals(dc.getRequestType())) {
            LOGGER.log(Level.INFO, "OnDemandRequestHandler :: request type {0} is not handled, ignored", dc.getRequestType());
            return;
        }
        getEthernetCards();
        List<String> list = getEthernetList();
        String id = dc.getUniqueIdentifier() != null ? dc.getUniqueIdentifier() : "ETHERNETLIST";
        try {
            ObjectHolder.getServerCommAPI().sendData(new ArrayList<>(list), ModuleRegistrationID.ON_DEMAND_REQUEST, DataPriorityID.SEND_IMMEDIATE_WITHOUT_STORE, id, "ETHERNETLIST", "ONDEMAND", dc.getUserProperties());
        } catch (Exception e) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "OnDemandRequestHandler :: error while sending the ethernet list", e);
        }
    }

    @Override
    public int getModuleID() {
        return ModuleRegistrationID.ON_DEMAND_REQUEST;
    }

    @Override
    public void shutDown() {
    }
}
